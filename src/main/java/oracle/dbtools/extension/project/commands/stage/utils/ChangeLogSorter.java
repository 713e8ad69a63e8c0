/*
 * Reorders the include lines inside each <!--BEGIN ... <!--END block of a changelog text and
 * passes every other line through with a newline appended. Includes met inside a block go into
 * that block's bucket, keyed by the upper-cased second path segment of their second
 * space-separated token. sortRows writes each bucket just before the block's END line, in the
 * order given by the stage.changeLogSortOrder setting. Includes whose segment is _custom are
 * written at once, so they keep their place. Blocks can nest because each BEGIN pushes a fresh
 * bucket.
 */
package oracle.dbtools.extension.project.commands.stage.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ProjectNotIdentifiedException;
import oracle.dbtools.extension.project.core.exceptions.ProjectSettingsException;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;

public class ChangeLogSorter {

    /**
     * The text is read line by line, so the result always ends with a newline even when the input
     * did not, and an empty input gives an empty string.
     */
    public static String sortChangelog(String log) throws IOException, ProjectNotIdentifiedException, ProjectSettingsException {

        StringBuilder output = new StringBuilder();
        // Stack of per-block buckets keyed by upper-cased type, above a base bucket; includes found
        // outside any BEGIN marker stay where they were read.
        LinkedList<HashMap<String, ArrayList<String>>> rows = new LinkedList<>();
        rows.push(new HashMap<>());

        try (BufferedReader reader = new BufferedReader(new StringReader(log))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("<!--BEGIN")) {
                    rows.push(new HashMap<>());
                    output.append(line);
                    output.append("\n");
                } else if (line.startsWith("<include") && rows.size() > 1) {
                    String[] vals = line.split(" ");
                    // Example: a second token file="src/table/emp.sql" split on "/" gives segment
                    // "table", so the type is TABLE; the token must contain a separator for index
                    // 1 to exist, and Pattern.quote is needed because the Windows separator \ is a
                    // regex escape.
                    String type = vals[1].split(Pattern.quote(File.separator))[1].toUpperCase();
                    if (type.equals("_CUSTOM")) {
                        output.append(line);
                        output.append("\n");
                    } else {
                        HashMap<String, ArrayList<String>> curRow = rows.peek();
                        if (curRow != null) {
                            if (!curRow.containsKey(type)) curRow.put(type, new ArrayList<>());
                            curRow.get(type).add(line);
                        }
                    }
                } else if (line.startsWith("<!--END")) {
                    HashMap<String, ArrayList<String>> curRow = rows.peek();
                    if (curRow != null) {
                        // Appending the sorted bucket before the END line keeps those includes
                        // inside the block, and popping afterwards sends later includes back to
                        // the enclosing bucket.
                        output.append(sortRows(curRow));
                        output.append(line);
                        output.append("\n");
                        rows.pop();
                    }
                } else {
                    output.append(line);
                    output.append("\n");
                }
            }
        }
        return output.toString();
    }

    /**
     * Writes the bucket type by type in the configured order, keeping each type's lines in the
     * order they were read; types absent from the setting follow after a UNSORTED_ROWS message, in
     * HashMap iteration order. Keys are upper-cased, so only upper-case entries in the setting
     * match.
     */
    private static String sortRows(HashMap<String, ArrayList<String>> row) throws ProjectNotIdentifiedException, ProjectSettingsException {
        if (row.isEmpty()) return "";
        List<String> orderAll = ProjectSettings.getSettingAsList("stage.changeLogSortOrder");
        StringBuilder result = new StringBuilder();

        for (String orderType : orderAll) {
            if (row.containsKey(orderType)) {
                ArrayList<String> records = row.get(orderType);
                for (String record : records) {
                    result.append(record);
                    result.append("\n");
                }
            }
            // Removing every listed type, present or not, leaves only the unlisted types for the
            // block below.
            row.remove(orderType);
        }

        if (!row.isEmpty()) {
            ProjectConfig.getCurrentContext().writeln(StageMessages.format("UNSORTED_ROWS", String.join(",\n", row.keySet())));
            for (String key : row.keySet()) {
                ArrayList<String> records = row.get(key);
                for (String record : records) {
                    result.append(record);
                    result.append("\n");
                }
            }
        }
        return result.toString();
    }
}
