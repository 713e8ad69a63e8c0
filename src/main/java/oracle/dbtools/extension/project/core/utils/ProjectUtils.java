package oracle.dbtools.extension.project.core.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ProjectConnectionException;
import oracle.dbtools.extension.project.core.exceptions.ProjectExistsException;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.raptor.liquibase.core.CommandGenerator;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.util.Logger;

/**
 * 
 * Useful utils methods
 *
 */
public class ProjectUtils {

	/**
	 * Writes only when verbose is true. If writing or flushing through the context throws for any
	 * reason, the message goes to standard out instead, so it is never lost silently.
	 */
	static void writeln(ScriptRunnerContext ctx,String msg,boolean verbose) {
		if(verbose) {
	      try {
	         ctx.writeln(msg);
	         ctx.getOutputStream().getMainStream().flush();
	      } catch (Exception e) {
	        System.out.println(msg);
	      }
		}
	}

	/**
	 * Method to check if contains
	 *
	 * @param theList
	 * @param searchStr
	 * @return true if a string exists in the list
	 */
	public static boolean ignoreCaseContains(List<String> theList, String searchStr) {
		// The check is case-insensitive and throws if searchStr is null. A null element in the
		// list does not match, because equalsIgnoreCase(null) returns false.
		for (String s : theList) {
			if (searchStr.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Method to check if contains given string
	 *
	 * @param theList
	 * @param searchStr
	 * @return list of matching settings
	 */
	public static LinkedHashMap<String, Object> getMatchingSettings(List<String> theList, String searchStr) {
		// The match is a case-sensitive substring test, so "conn" matches both
		// "sqlcl.connectionName" and "connectionX". LinkedHashMap keeps the matches in list order.
		LinkedHashMap<String, Object> matchingSettings = new LinkedHashMap<>();
		for (String s : theList) {
			if (s.contains(searchStr)) {
				matchingSettings.put(s, ProjectSettings.getUserConfigMap().get(s));
			}
		}
		return matchingSettings;
	}

	public static void writeInfo(ScriptRunnerContext ctx, String msg) {
		ctx.writeln("INFO: " + msg);
	}

	public static void writeError(ScriptRunnerContext ctx, String msg) {
		ctx.writeln("ERROR: " + msg);
	}

	public static void writeWarn(ScriptRunnerContext ctx, String msg) {
		ctx.writeln("WARN: " + msg);
	}

	public static void writeDebug(ScriptRunnerContext ctx, String msg) {
		ctx.writeln("DEBUG: " + msg);
	}

	
	private static Connection connect(ScriptRunnerContext ctx, String connName) throws IOException, ProjectConnectionException {
		// Builds a "connect -name" command and runs it through the normal script parser and
		// ConnectCommand. The result is whatever connection the context then holds, not a value
		// returned by the command.
		try (Reader reader = new StringReader("connect -name " + connName)) {
			ScriptParser parser = new ScriptParser(reader);
			ISQLCommand sqlCommand;
	      if((sqlCommand=parser.next())!=null) {
	         new ConnectCommand().handleEvent(ctx.getCurrentConnection(), ctx, sqlCommand);
	         return ctx.getCurrentConnection();
	      }
		}
		// Reached only when the parser yields no command.
		throw new ProjectConnectionException(ProjectMessages.getString("PROJECT_CONNECT_ERROR"));
	}

	/**
	 * Method to retrieve the current connection from SQLcl. It also tries to connect if it fails
	 *
	 * @param ctx
	 * @return the current connection, or null if none could be obtained
	 */
	public static Connection getConnection(ScriptRunnerContext ctx) {
		return getConnection(ctx, true);
	}

	/**
	 * Method to retrieve the current connection from SQLcl. It also tries to connect if it fails
	 *
	 * @param ctx
	 * @param verbose
	 * @return the current connection, or null if none could be obtained
	 */
	public static Connection getConnection(ScriptRunnerContext ctx,boolean verbose) {
		// An existing connection is reported when verbose and returned as it is. Only a missing
		// connection triggers a reconnect through the stored sqlcl.connectionName setting.
		Connection activeConnection = ctx.getCurrentConnection();
		if (activeConnection == null) {
		   // This marker text tells the catch block that the failure came from the null check
		   // below, so that duplicate text is not printed twice.
		   String connectionIsNull = "ctx.getCurrentConnection()==null";
			String connectionName = ProjectSettings.getSettingAsString("sqlcl.connectionName");
			if (connectionName != null && !connectionName.isEmpty()) {
				try {
					writeln(ctx, MessageFormat.format(ProjectMessages.getString("STORED_CONNECTION"), connectionName),verbose);
               activeConnection = connect(ctx, connectionName);
               if(ctx.getCurrentConnection()==null) {
                  throw new Exception(connectionIsNull);
               }
				} catch (Exception e) {
					writeln(ctx, MessageFormat.format(ProjectMessages.getString("STORED_CONNECTION_FAILED"), connectionName),true);
		         // Failure messages are printed even when verbose is false.
		         if(!connectionIsNull.equals(e.getMessage())) {
		            writeln(ctx, e.getLocalizedMessage(),true);
		         }
					restoreConnection(ctx, activeConnection);
					return activeConnection;
				}
			}
			// Covers a blank or unset stored name, where no connect was attempted. The method
			// returns null in that case.
			if (ctx.getCurrentConnection() == null) {
				writeln(ctx, ProjectMessages.getString("NO_CONNECTION"),true);
				restoreConnection(ctx, activeConnection);
				return activeConnection;
			}
		} else {
			// Both values default to empty so the message can still be printed if reading the
			// metadata fails.
			String url = "";
			String user = "";
			try {
				url = activeConnection.getMetaData().getURL();
				user = activeConnection.getSchema();
			} catch (SQLException ignored) {
			}
			String prefix = "jdbc:oracle:thin:@";
			// For example, "jdbc:oracle:thin:@host:1521/svc" with schema HR is printed as
			// "host:1521/svc HR".
			if (url.startsWith(prefix)) {
				url = url.substring(prefix.length());
			}
			url += " " + user;
			writeln(ctx, MessageFormat.format(ProjectMessages.getString("CURRENT_CONNECTION"), url), verbose);
		}
      return activeConnection;
 	}

	// Currently does nothing
	private static void restoreConnection(ScriptRunnerContext ctx, Connection old) {
	}

	/**
	 * Removes any illegal characters from object name
	 *
	 * @param name
	 * @return the cleaned string
	 */
	public static String removeIllegalCharacters(String name, boolean singleSpaces, boolean replaceWhitespace) {
		// Empty or null input gives null, not "".
		if (name == null || name.isEmpty()) {
			return null;
		}
		String safe = name.trim();
		// Removes / \ * : | " ' < > { } ? % @. Inside the character class, the | separators also
		// match a literal pipe.
		safe = safe.replaceAll("[\\/|\\\\|\\*|\\:|\\||\"|'|\\<|\\>|\\{|\\}|\\?|\\%|@]", "");
		if (singleSpaces) {
			// Runs of two or more spaces are collapsed, but tabs and newlines are left alone. This
			// step runs before whitespace replacement, so with both flags set "a   b" becomes
			// "a_b".
			safe = safe.replaceAll(" {2,}", " ");
		}
		if (replaceWhitespace) {
			safe = safe.replaceAll("\\s+", "_");
		}
		// A second trim is needed because removing characters can expose leading or trailing
		// spaces, for example "@ x" becomes " x".
		return safe.trim();
	}

	/**
	 * Returns the root folder of the current working project
	 *
	 * @return the current working project folder
	 * @throws ProjectExistsException
	 */
	public static Path getProjectRootFolder() throws ProjectExistsException {
		Path root = ProjectConfig.getCurrentWorkingProjectRoot();
		if (root == null) {
			throw new ProjectExistsException(ProjectMessages.getString("NOT_PROJECT_ERR"));
		}
		return root;
	}

	/**
	 * Displays a list of the arguments
	 */
	public static void displayArgs(ScriptRunnerContext ctx, ParsedCommand sqlclCommand) {
		// Output appears only when the DEBUG flag is set on the command.
		if (!sqlclCommand.isFlagSet(ProjectOptions.Options.DEBUG)) {
			return;
		}
		try {
			List<Option<?>> options = sqlclCommand.getType().getOptions();
			if (options.isEmpty()) {
				return;
			}

			ctx.write("-----  DISPLAY ARGUMENTS  -----" + System.lineSeparator() + System.lineSeparator());
			for (Option<?> option : options) {
				// A flag's value is a Boolean, so the value is kept as an Object.
				Object val = getOptionValue(option.getId(), sqlclCommand);
				if (val == null) {
					val = "null";
				}
				String req = option.isRequired() ? "REQUIRED  " : "";
				// Pads the name and the REQUIRED label to about 15 characters so the values line
				// up. Longer names get no padding instead of a negative count.
				ctx.write("  " + req + option.getName() + ":" + pad(15 - (option.getName().length() + req.length()))
						+ val + System.lineSeparator());
			}
			ctx.write(System.lineSeparator() + "-----  END ARGUMENTS -----" + System.lineSeparator()
					+ System.lineSeparator());
		} catch (RuntimeException e){
			Logger.warn(CommandGenerator.class, e);
		}
	}

	/**
	 * Unchecked cast. Any option the parsed command rejects with IllegalArgumentException is shown
	 * as null instead.
	 */
	private static <T> T getOptionValue(Id optionId, ParsedCommand sqlclCommand){
		try {
			if(null==sqlclCommand.getOptionValue(optionId)){
				return null;
			}
			return (T) sqlclCommand.getOptionValue(optionId);
		}catch(IllegalArgumentException e){
			return null;
		}
	}

	private static String pad(int howMany){
		return " ".repeat(Math.max(0, howMany));
	}
	
	/**
	 * Prints a table of data, wrapping values if needed to maintain table structure.
	 */
	public static void printTable(List<List<String>> table) {
		// The first row is the header and sets the column count. Later rows are assumed to be no
		// wider.
		if (table == null || table.isEmpty() || table.get(0) == null || table.get(0).isEmpty()) {
			return;
		}

		ScriptRunnerContext context = ProjectConfig.getCurrentContext();
		int terminalWidth = context.getSQLPlusConsoleReader().getWidth();
		int columns = table.get(0).size();
		// Width left after borders and padding, split evenly. For example, 80 columns and 3
		// columns gives (80-5-6)/3 = 23. A very narrow terminal still gets one character a column.
		int maxColumnWidth = Math.max(1, (terminalWidth - (columns + 2) - columns * 2) / columns);

		List<Integer> maxWidths = longestValPerCol(table);
		// Each column takes its width plus 3 for the " | " separator, matching how printRow writes
		// cells.
		int wholeWidth = maxWidths.stream().mapToInt(width -> Math.min(width, maxColumnWidth) + 3).sum();

		// wholeWidth-1, plus the leading "+" and trailing "+", lines up with the row's closing "
		// |".
		String headerSeparator = " +" + "=".repeat(wholeWidth - 1) + "+";
		String rowSeparator = " +" + "-".repeat(wholeWidth - 1) + "+";

		context.writeln(headerSeparator);

		for (int rowIndex = 0; rowIndex < table.size(); rowIndex++) {
			List<String> row = table.get(rowIndex);
			printRow(row, maxWidths, maxColumnWidth);

			if (rowIndex == 0) {
				context.writeln(headerSeparator);
			} else {
				context.writeln(rowSeparator);
			}
		}
	}

	/**
	 * Prints an individual row, wrapping cell values if needed.
	 */
	private static void printRow(List<String> row, List<Integer> maxWidths, int maxColumnWidth) {
		int maxLines = 1;
		List<String[]> splitRows = new ArrayList<>();

		for (int i = 0; i < row.size(); i++) {
			String col = row.get(i);
			// Long cells are cut into fixed-width chunks. The row grows to as many lines as its
			// tallest cell, and shorter cells are padded with blanks.
			String[] splitCol = splitCell(col, Math.min(maxWidths.get(i), maxColumnWidth));
			maxLines = Math.max(maxLines, splitCol.length);
			splitRows.add(splitCol);
		}

		for (int line = 0; line < maxLines; line++) {
			ScriptRunnerContext context = ProjectConfig.getCurrentContext();

			for (int i = 0; i < row.size(); i++) {
				String[] splitCol = splitRows.get(i);
				String cellLine = (line < splitCol.length) ? splitCol[line] : "";
				context.write(" | " + padRight(cellLine, Math.min(maxWidths.get(i), maxColumnWidth)));
			}

			context.writeln(" |");
		}
	}

	/**
	 * Splits a cell value into multiple lines based on the column width.
	 * A null cell is treated as an empty string.
	 */
	private static String[] splitCell(String cell, int width) {
		if (cell == null) {
			cell = "";
		}

		// An empty or null cell gives zero lines, which printRow pads as blank. For example,
		// length 10 at width 4 gives 3 chunks: 4, 4 and 2.
		int numLines = (int) Math.ceil((double) cell.length() / width);
		String[] lines = new String[numLines];

		for (int i = 0; i < numLines; i++) {
			int start = i * width;
			int end = Math.min(start + width, cell.length());
			lines[i] = cell.substring(start, end);
		}

		return lines;
	}

	/**
	 * Finds the longest value per column.
	 */
	public static List<Integer> longestValPerCol(List<List<String>> table) {
		if (table == null || table.isEmpty()) {
			return Collections.emptyList();
		}

		// Column count comes from the first row. A later row with more cells throws
		// IndexOutOfBoundsException.
		int columnCount = table.get(0).size();
		List<Integer> maxWidths = new ArrayList<>(Collections.nCopies(columnCount, 0));

		for (List<String> row : table) {
			if (row == null || row.isEmpty()) continue;

			for (int j = 0; j < row.size(); j++) {
				String col = row.get(j);
				if (col == null) col = ""; // Handle null columns
				maxWidths.set(j, Math.max(maxWidths.get(j), col.length()));
			}
		}

		return maxWidths;
	}


	/**
	 * Helper method to pad a string on the right.
	 */
	private static String padRight(String s, int n) {
		// padRight never truncates. Strings longer than n print in full; a width of 0 leaves s as it is.
		return n > 0 ? String.format("%-" + n + "s", s) : s;
	}


}
