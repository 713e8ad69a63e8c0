// Stand-in for the host's application export (the application builder is not rebuilt here): it
// reads the application's row from APEX_APPLICATIONS and returns one file, f<id>.sql, that names
// the application and lists the options the export was given.
package oracle.dbtools.extension.apex.core;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.extension.apex.command.ApexOptions;
import oracle.dbtools.extension.apex.command.MutableCommand;
import oracle.dbtools.extension.apex.exceptions.InvalidApexExportException;
import oracle.dbtools.extension.apex.exceptions.OutputBufferNotInitialized;
import oracle.dbtools.raptor.newscriptrunner.WrapListenBufferOutputStream;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

public class APEXExport {

    /** One exported file. */
    public static class RowDetails {
        private final String contents;

        public RowDetails(String contents) {
            this.contents = contents;
        }

        public String getContents() {
            return contents;
        }
    }

    private final MutableCommand command;
    private final LinkedHashMap<String, RowDetails> results = new LinkedHashMap<>();
    private WrapListenBufferOutputStream out;
    private Connection connection;

    public APEXExport(MutableCommand command, boolean keepResults) {
        this.command = command;
    }

    public void setOutStream(WrapListenBufferOutputStream out) {
        this.out = out;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void ExportApplication(boolean skipInstall) throws SQLException, InvalidApexExportException, OutputBufferNotInitialized, IOException {
        if (out == null) {
            throw new OutputBufferNotInitialized("No output stream for the application export");
        }
        BigDecimal id = (BigDecimal) command.getOptionValue(ApexOptions.Symbol.APPLICATIONID);
        try (PreparedStatement stmt = connection.prepareStatement("select application_name from apex_applications where application_id = ?")) {
            stmt.setBigDecimal(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    throw new InvalidApexExportException("No application " + id);
                }
                StringBuilder text = new StringBuilder("-- Application " + id + ": " + rs.getString(1) + "\n");
                for (Map.Entry<Id, Object> option : command.getOptionValues().entrySet()) {
                    text.append("-- ").append(option.getKey() == null ? null : option.getKey().getName()).append('=').append(option.getValue()).append('\n');
                }
                results.put("f" + id + ".sql", new RowDetails(text.toString()));
            }
        }
    }

    public LinkedHashMap<String, RowDetails> getResults() {
        return results;
    }
}
