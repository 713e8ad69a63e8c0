/*
 * Routes each script line whose first word is project or proj. getOptions picks the option list of
 * the named subcommand, and handleEvent uses that same choice to build the subcommand and hand it
 * the remaining words, parsed. A line with a missing or unknown subcommand still counts as handled
 * and prints the subcommand list.
 */
package oracle.dbtools.extension.project.commands;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.export.Export;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.commands.verify.VerifyCommand;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * The plug-in's start: takes the lines that begin with project (or proj) and runs the subcommand
 * they name with the rest of the line parsed against its options.
 */
public class ProjectCommand extends CommandListener {

	@Override
	public List<Option<?>> getOptions(String line) {
		String[] words = line.trim().split("\\s+");
		if (words.length < 2 || !isProjectCommand(words[0])) {
			return null;
		}
		// The subcommand word is matched regardless of case, and ex and v are short forms.
		switch (words[1].toLowerCase()) {
		case "verify":
		case "v":
			return ProjectOptions.VERIFY_OPTIONS;
		case "export":
		case "ex":
			return ProjectOptions.EXPORT_OPTIONS;
		default:
			return null;
		}
	}

	private static boolean isProjectCommand(String word) {
		return word.equalsIgnoreCase("project") || word.equalsIgnoreCase("proj");
	}

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		String[] words = cmd.getSql().trim().split("\\s+");
		if (!isProjectCommand(words[0])) {
			return false;
		}
		// The context is stored before the options are checked, so it is set even when only the
		// subcommand list is printed.
		ProjectConfig.setScriptRunnerContext(ctx);
		List<Option<?>> options = getOptions(cmd.getSql());
		// The first word was already checked, so null here means the subcommand is missing or
		// unknown.
		if (options == null) {
			ctx.writeln(ProjectMessages.getString("SUBCOMMANDS"));
			return true;
		}
		// The choice rests on the identity of the returned list: any list other than
		// VERIFY_OPTIONS leads to export.
		CommandInterface command = options == ProjectOptions.VERIFY_OPTIONS ? new VerifyCommand() : new Export();
		try {
			// The first two words, project and the subcommand, are dropped, so for "proj ex a b"
			// the parser gets [a, b].
			ParsedCommand parsed = new ParsedCommand(new ParsedCommand.Type(options), Arrays.asList(words).subList(2, words.length));
			command.run(conn, ctx, cmd, parsed);
		} catch (IllegalArgumentException e) {
			GeneralMessages.errorMessage(ProjectMessages.format("PROCESSING_ERROR", e.getMessage()));
		}
		// Any line that gets past the first-word check returns true, even after an error, so the
		// host treats it as done.
		return true;
	}
}
