/*
 * These tests exercise ProjectUtils table printing, argument display, name cleaning and
 * GeneralMessages verbosity, all checked against the text captured by project.output(). Each test
 * gets a fresh fixture in a temporary folder, and its context is handed to ProjectConfig through a
 * static setter. Console width, debug and verbose are set on that context, and the printing
 * methods read them at call time.
 */
package oracle.dbtools.extension.project.core.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;

import oracle.dbtools.extension.project.ProjectFixture;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectUtilsTest {
	@TempDir
	Path dir;
	ProjectFixture project;

	@BeforeEach
	void setUp() throws Exception {
		project = new ProjectFixture(dir);
		ProjectConfig.setScriptRunnerContext(project.ctx);
	}

	@Test
	void printTableWrapsCellsToTheConsoleWidth() {
		// At width 30, each row is " | ", 11 characters, " | ", 11 characters, " |", which is
		// exactly 30 characters. Cells are cut into 11-character chunks, not at word breaks:
		// "false, and a long value" becomes "false, and ", "a long valu" and "e". Shorter cells
		// are padded with spaces. The header is framed with = and the table closes with -.
		project.ctx.setSQLPlusConsoleReader(new ScriptRunnerContext.SQLPlusConsoleReader(30));
		ProjectUtils.printTable(List.of(List.of("NAME", "VALUE"), List.of("stage.isolation", "false, and a long value")));
		assertThat(project.output()).isEqualTo(
				  " +===========================+\n"
				+ " | NAME        | VALUE       |\n"
				+ " +===========================+\n"
				+ " | stage.isola | false, and  |\n"
				+ " | tion        | a long valu |\n"
				+ " |             | e           |\n"
				+ " +---------------------------+\n");
		// At width 5 each cell still gets one character, so "xy" splits over two lines, the empty
		// cell beside it is padded, and the lines run past the width.
		project.ctx.setSQLPlusConsoleReader(new ScriptRunnerContext.SQLPlusConsoleReader(5));
		ProjectUtils.printTable(List.of(List.of("A", "B"), List.of("xy", "z")));
		assertThat(project.output()).contains(" | x | z |\n | y |   |\n");
	}

	@Test
	void displayArgsListsTheParsedOptionsOnlyWithDebug() {
		// Without -debug, displayArgs prints nothing at all.
		ProjectUtils.displayArgs(project.ctx, parse("-group", "stage"));
		assertThat(project.output()).isEmpty();
		// With -debug, options that were not given, such as test, are printed as null, and each
		// name is padded to a fixed column.
		ProjectUtils.displayArgs(project.ctx, parse("-group", "stage", "-debug"));
		assertThat(project.output()).startsWith("-----  DISPLAY ARGUMENTS  -----").contains("  group:          stage\n", "  debug:          true\n",
				"  test:           null\n").endsWith("-----  END ARGUMENTS -----\n\n");
	}

	/**
	 * Builds a command from raw words against the verify option set, with no console input
	 * involved.
	 */
	private static ParsedCommand parse(String... words) {
		return new ParsedCommand(new ParsedCommand.Type(ProjectOptions.VERIFY_OPTIONS), List.of(words));
	}

	@Test
	void removeIllegalCharactersCleansObjectNames() {
		// The characters / * : " ? are dropped and the ends are trimmed. With both flags false,
		// inner runs of spaces are kept, as in "name  x".
		assertThat(ProjectUtils.removeIllegalCharacters(" my/table*:\"name\"?  x ", false, false)).isEqualTo("mytablename  x");
		// The first flag collapses a run of spaces into one space and leaves the tab alone. With
		// the second flag as well, every whitespace run, tab included, becomes one underscore.
		assertThat(ProjectUtils.removeIllegalCharacters("a   b\tc", true, false)).isEqualTo("a b\tc");
		assertThat(ProjectUtils.removeIllegalCharacters("a   b\tc", true, true)).isEqualTo("a_b_c");
		assertThat(ProjectUtils.removeIllegalCharacters("@ x", false, false)).isEqualTo("x");
		// Empty input gives null, not an empty string.
		assertThat(ProjectUtils.removeIllegalCharacters("", true, true)).isNull();
	}

	@Test
	void generalMessagesWriteFileMessagesOnlyWhenVerbose() {
		// With verbose off, file and verbose messages print nothing, but errorMessage still
		// prints, wrapped in the red and reset colour codes.
		project.ctx.putProperty(ProjectConfig.PROJECT_VERBOSE_PROPERTY, false);
		GeneralMessages.createFileMsg("a.sql");
		GeneralMessages.verboseMessage("quiet");
		assertThat(project.output()).isEmpty();
		GeneralMessages.errorMessage("always");
		assertThat(project.output()).isEqualTo(ConsoleColors.RED.code + "ERROR: always" + ConsoleColors.RESET.code + "\n");
		// Turning verbose on for the same context takes effect on the next call, with no other
		// setup.
		project.ctx.putProperty(ProjectConfig.PROJECT_VERBOSE_PROPERTY, true);
		GeneralMessages.createFileMsg("a.sql");
		assertThat(project.output()).endsWith(ConsoleColors.GREEN.code + "Created file" + ConsoleColors.RESET.code + " a.sql\n");
	}
}
