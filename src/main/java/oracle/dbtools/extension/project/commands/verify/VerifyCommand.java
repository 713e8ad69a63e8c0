/*
 * Runs the verify command: it reads the list flags and the group and test options, checks for a
 * project root, records the debug and verbose settings, and then hands the work to the
 * VerifyEngine singleton. Listing names takes precedence over running. Otherwise a named test runs
 * alone, no group runs every group, and a known group runs just that group. In verbose mode the
 * engine's messages for what ran are reported against the project root. Any exception becomes a
 * processing error message.
 */
package oracle.dbtools.extension.project.commands.verify;

import com.google.common.base.Throwables;

import java.sql.Connection;
import java.util.List;

import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.InvalidCommandOptions;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.extension.project.core.verify.VerifyEngine;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class VerifyCommand implements CommandInterface {

	@Override
	public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {

		boolean listGroups;
		boolean listServices;
		String wantedGroup;
		String wantedService;

		try{
			listGroups = parsedCommand.isFlagSet(ProjectOptions.Options.LIST_GROUPS);
			listServices = parsedCommand.isFlagSet(ProjectOptions.Options.LIST_TESTS);
			wantedGroup = (String) parsedCommand.getOptionValue(ProjectOptions.Options.GROUP);
			wantedService = (String) parsedCommand.getOptionValue(ProjectOptions.Options.TEST);

			// The result is unused; any exception from this call lands in the catch below and
			// stops the command before anything runs.
			ProjectUtils.getProjectRootFolder();
			// Must run before the isVerbose and isDebug checks below, which read the properties it
			// stores.
			ProjectConfig.setupDebugVerbose(parsedCommand);

			// The list helper rejects both list flags being set together.
			if(listGroups || listServices) {
				listAction(listGroups, listServices, wantedGroup, wantedService);
				return;
			}

			VerifyEngine engine = VerifyEngine.getInstance();
			// A named service wins over a group, so the group option is ignored when both are
			// given.
			if(wantedService != null) {
				if(!engine.serviceExists(wantedService)){
					ctx.writeln(VerifyMessages.format("SERVICE_NOT_FOUND",wantedService));
					return;
				}
				engine.runService(wantedService, null);
				if(ProjectConfig.isVerbose()){
					engine.reportServiceMessages(wantedService, ProjectConfig.getCurrentWorkingProjectRoot());
				}
				return;
			}

			if(wantedGroup == null){
				engine.runAllGroups(null);
				if(ProjectConfig.isVerbose()){
					engine.reportAllMessages(ProjectConfig.getCurrentWorkingProjectRoot());
				}
				return;
			}

			if(engine.groupExists(wantedGroup)){
				engine.runGroup(wantedGroup, null);
				if(ProjectConfig.isVerbose()){
					engine.reportGroupMessages(wantedGroup, ProjectConfig.getCurrentWorkingProjectRoot());
				}
				return;
			}

			// An unknown group reaches here and is reported with the same message key as an
			// unknown service.
			ctx.writeln(VerifyMessages.format("SERVICE_NOT_FOUND",wantedGroup));

		} catch(Exception e){
			GeneralMessages.errorMessage(ProjectMessages.format("PROCESSING_ERROR", e.getMessage()));
			// The full stack trace is shown only in debug mode; otherwise the user sees just the
			// exception message.
			if(ProjectConfig.isDebug()) {
				ctx.writeln("DEBUG:");
				ctx.writeln(Throwables.getStackTraceAsString(e));
			}

		}

	}

	/**
	 * Prints one list of names: all groups, the services of one group when a group is given, or
	 * all services. Options that do not apply are reported as ignored rather than rejected.
	 * Setting both list flags throws InvalidCommandOptions, which run reports as a processing
	 * error.
	 */
	private void listAction(boolean listGroups, boolean listServices, String group, String service) throws InvalidCommandOptions {
		VerifyEngine engine = VerifyEngine.getInstance();
		ScriptRunnerContext ctx = ProjectConfig.getCurrentContext();
		if(listGroups && listServices){
			throw new InvalidCommandOptions(VerifyMessages.getString("BAD_LIST_FLAGS"));
		}else if (listGroups){
			if(group != null) {
				ctx.writeln(VerifyMessages.format("IGNORED_PARAMETER", "group", "listGroups"));
			}
			if(service != null) {
				ctx.writeln(VerifyMessages.format("IGNORED_PARAMETER", "service", "listGroups"));
			}
			List<String> groups = engine.getAllGroupNames();
			ctx.writeln("Groups");
			ctx.writeln("------");
			for(String gname : groups){
				ctx.writeln(gname);
			}
		}else if(listServices && group != null){
			if(service != null) {
				ctx.writeln(VerifyMessages.format("IGNORED_PARAMETER", "service", "listServices"));
			}
			List<String> services =  engine.getGroupServiceNames(group);
			ctx.writeln("Services fot group " + group);
			ctx.writeln("---------------------------");
			for(String sName : services){
				ctx.writeln(sName);
			}
		} else if(listServices){
			if(service != null) {
				ctx.writeln(VerifyMessages.format("IGNORED_PARAMETER", "service", "listServices"));
			}
			List<String> services =  engine.getAllServiceNames();
			ctx.writeln("Services");
			ctx.writeln("--------");
			for(String sName : services){
				ProjectConfig.getCurrentContext().writeln(sName);
			}
		}
	}

}
