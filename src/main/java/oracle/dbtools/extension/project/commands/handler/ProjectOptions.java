/*
 * Declares the option lists that the host's parser checks project verify and project export
 * against. ProjectCommand hands one of them to ParsedCommand.
 */
package oracle.dbtools.extension.project.commands.handler;

import java.util.List;

import oracle.dbtools.extension.project.core.completers.VerifyServiceCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;

/**
 * The options of the project subcommands, as the host's parser reads them.
 */
public class ProjectOptions {

	/**
	 * Each constant carries the option name the parser matches, such as list-groups for
	 * LIST_GROUPS.
	 */
	public enum Options implements Id {
		DEBUG("debug"),
		VERBOSE("verbose"),
		LIST_GROUPS("list-groups"),
		LIST_TESTS("list-tests"),
		GROUP("group"),
		TEST("test");

		private final String name;

		Options(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	public static final List<Option<?>> VERIFY_OPTIONS = List.of(
			new Option<>(Options.LIST_GROUPS, Boolean.class),
			new Option<>(Options.LIST_TESTS, Boolean.class),
			new Option<>(Options.GROUP, String.class, false, new VerifyServiceCompleter()),
			new Option<>(Options.TEST, String.class),
			new Option<>(Options.VERBOSE, Boolean.class),
			new Option<>(Options.DEBUG, Boolean.class));

	/**
	 * ProjectCommand tells the subcommands apart by comparing its list with VERIFY_OPTIONS by
	 * identity, so each subcommand needs its own list object.
	 */
	public static final List<Option<?>> EXPORT_OPTIONS = List.of(
			new Option<>(Options.VERBOSE, Boolean.class),
			new Option<>(Options.DEBUG, Boolean.class));
}
