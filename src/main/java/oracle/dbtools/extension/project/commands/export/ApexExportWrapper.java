/*
 * Runs an APEX application export for one application id, with its options taken from the
 * project's "export.apex" settings node. ExportApplication builds a MutableCommand whose option
 * values and boolean flags come from those settings. It then passes the command to APEXExport
 * along with the context's output stream and current connection, and returns the export's per-row
 * results. match maps a setting name to an ApexOptions.Symbol.
 */
package oracle.dbtools.extension.project.commands.export;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import oracle.dbtools.extension.apex.command.ApexOptions;
import oracle.dbtools.extension.apex.command.MutableCommand;
import oracle.dbtools.extension.apex.core.APEXExport;
import oracle.dbtools.extension.apex.exceptions.InvalidApexExportException;
import oracle.dbtools.extension.apex.exceptions.OutputBufferNotInitialized;
import oracle.dbtools.extension.project.core.exceptions.ProjectNotIdentifiedException;
import oracle.dbtools.extension.project.core.exceptions.ProjectSettingsException;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.settings.SettingTypes;
import oracle.dbtools.extension.project.core.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

public class ApexExportWrapper {
	//main for testing
	public static void main(String[] argv) throws Exception {
		String DB_URL = "jdbc:oracle:thin:exampleuser/PASSWORD_PLACEHOLDER@dbhost.example:1522/orcl21pdb";		
		Connection conn = DriverManager.getConnection(DB_URL);
		ScriptRunnerContext ctx = new ScriptRunnerContext();
        ctx.setCurrentConnection(conn);
        ctx.setOutputStreamWrapper(new BufferedOutputStream(System.out));
		String arg = "100";
		ExportApplication(arg,ctx);		
	}

	public static  LinkedHashMap<String,APEXExport.RowDetails> ExportApplication(String api, ScriptRunnerContext ctx) throws SQLException, InvalidApexExportException, OutputBufferNotInitialized, IOException, ProjectNotIdentifiedException, ProjectSettingsException {
        // The id must be a decimal integer string, because Long.valueOf throws
        // NumberFormatException otherwise; for example "100" becomes BigDecimal 100.
        BigDecimal value = BigDecimal.valueOf(Long.valueOf(api));

        // Keys are upper-cased setting names. The map is filled by the loop below after the
        // command exists, so isFlagSet sees whatever the map holds at the moment it is called.
        HashMap<String, Boolean> flags = new HashMap<String, Boolean>();		
		
        MutableCommand command = new MutableCommand(null) {
			@Override
			public boolean isFlagSet(Id flagId) {
				// Lookup ignores case because the Id name is upper-cased like the keys. A flag
				// with no boolean setting reads as false.
				Boolean ret = flags.get(flagId.getName().toUpperCase());
				if (ret != null) {
					return ret;
				}
				return false;
			}};
        command.setOptionValue(ApexOptions.Symbol.APPLICATIONID, value);

        // Split starts at SPLIT_O's default value; a settings child whose name matches the same
        // symbol would overwrite it in the loop.
        command.setOptionValue(ApexOptions.Symbol.SPLIT,ApexOptions.SPLIT_O.getDefaultValue());
        
        String apexOptionsPath = "export.apex";
        Settings apex = ProjectSettings.getSettingsNode(apexOptionsPath);
        for (Settings settings: apex.children) {
        	// Unpublished settings (pub "N"), the path, the package mapping and subscriptions are
        	// not copied into the command. Subscriptions are applied after the loop with inverted
        	// meaning.
        	if ("N".equals(settings.pub)) {
        		continue;
        	}
        	if ("path".equals(settings.name)) {
        		continue;
        	}
        	if ("expPkgAppMapping".equalsIgnoreCase(settings.name)) {
        		continue;
        	}   
        	if ("expsubscriptions".equalsIgnoreCase(settings.name)) {
        		continue;
        	}	
        	// Only BOOLEAN settings are also recorded as flags for isFlagSet. Settings of any type
        	// other than BOOLEAN, ARRAY or STRING are ignored.
        	if (settings.type == SettingTypes.BOOLEAN) {
        		Boolean val = ProjectSettings.getSettingAsBoolean(apexOptionsPath+"."+settings.name);
        		Report.debug(ctx,settings.name+"="+val);
        		flags.put(settings.name.toUpperCase(), val);
        		// match reports an error through Report when no symbol name equals the setting
        		// name.
        		command.setOptionValue(match(settings.name,ctx), val);
        	} else if (settings.type == SettingTypes.ARRAY) {
        		List<String> val = ProjectSettings.getSettingAsList(apexOptionsPath+"."+settings.name);
        		Report.debug(ctx,settings.name+"="+val);
        		command.setOptionValue(match(settings.name,ctx), val);
        	} else if (settings.type == SettingTypes.STRING) {
        		String val = ProjectSettings.getSettingAsString(apexOptionsPath+"."+settings.name);
        		Report.debug(ctx,settings.name+"="+val);
        		command.setOptionValue(match(settings.name,ctx), val);
        	}
        }

        boolean withSubscriptions = ProjectSettings.getSettingAsBoolean("export.apex.expSubscriptions");
        // the export option is negated: it suppresses subscriptions
        command.setOptionValue(ApexOptions.Symbol.EXPNOSUBSCRIPTIONS, !withSubscriptions);
        
        
        // Output goes to the context's stream over its current connection.
        // ExportApplication(false) performs the export, and getResults returns the rows it
        // recorded, keyed by string.
        APEXExport exp = new APEXExport(command,true);
        exp.setOutStream(ctx.getOutputStream());
        exp.setConnection(ctx.getCurrentConnection());
        exp.ExportApplication(false);
        return exp.getResults();
        
	}
	
	/**
	 * Scans every Symbol and compares its toString with the name ignoring case, so a setting name
	 * that differs from the symbol only in letter case still matches.
	 */
	static ApexOptions.Symbol match(String name, ScriptRunnerContext ctx) {
		for (ApexOptions.Symbol obj : ApexOptions.Symbol.values()) {
			if (obj.toString().equalsIgnoreCase(name)) {
				return obj;
			}
		}
		Report.error(ctx,"Error: "+name+" has no matches");
		return null;
	}
	
}
