// Stand-in for the host SQL parser's text edits: replacements and insertions at source offsets,
// applied to the parsed input by transformInput.
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Substitutions {
    private record Edit(int from, int to, String text) {
    }

    private final Parsed target;
    private final List<Edit> edits = new ArrayList<>();

    public Substitutions(Parsed target) {
        this.target = target;
    }

    /** Replaces the text of a node. */
    public void replace(ParseNode node, String text) {
        if (node.from < node.to) {
            put(target.getSrc().get(node.from).begin, target.getSrc().get(node.to - 1).end, text);
        }
    }

    /** Replaces the characters from..to-1 of the input; from == to inserts. */
    public void put(int from, int to, String text) {
        edits.add(new Edit(from, to, text));
    }

    public String transformInput() {
        StringBuilder text = new StringBuilder(target.getInput());
        List<Edit> sorted = new ArrayList<>(edits);
        sorted.sort(Comparator.comparingInt(Edit::from).reversed());
        for (Edit edit : sorted) {
            text.replace(edit.from(), edit.to(), edit.text());
        }
        return text.toString();
    }
}
