package oracle.dbtools.extension.project.commands.Interfaces;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * A project subcommand, run with the words after its name already parsed against its options.
 */
public interface CommandInterface {
	/**
	 * parsedCommand holds the words after the subcommand name, read against that subcommand's
	 * options.
	 */
	void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand);
}
