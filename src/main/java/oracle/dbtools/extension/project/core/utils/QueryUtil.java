package oracle.dbtools.extension.project.core.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.DatabaseException;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.WrapListenBufferOutputStream;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Buffer;

import org.assertj.core.util.Throwables;

public class QueryUtil {
	@Setter
	@Getter
	private static boolean DEBUG = false;

	/**
	 * Runs a given SQLcl command
	 *
	 * @param sql
	 * @param conn
	 * @param scan
	 * @return result from SQLcl
	 */
	public static String runSqlReturnResult(String sql, Connection conn, boolean scan) throws DatabaseException {
		// Declared before the empty-SQL check but only closed by the try block. An empty SQL
		// string returns a message, not "".
		ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();

		if (sql == null || sql.isEmpty()) {
			return "No SQL to execute";
		}

		// Closing the buffered stream also closes outputBytes. Calling toString on a
		// ByteArrayOutputStream still works after close.
		try (ByteArrayOutputStream out = outputBytes; BufferedOutputStream bufferedOut = new BufferedOutputStream(outputBytes)) {
			String encoding = ScriptRunnerContext.getOutputEncoding();
			ScriptExecutor runner = new ScriptExecutor(sql, conn);
			ScriptRunnerContext rctx = getScriptRunnerContext();
			// A trailing "/" marks a PL/SQL block terminator for the runner.
			if (sql.endsWith("/")) {
				rctx.putProperty("script.runner.isslashstatement", "true");
			}
			runner.setScriptRunnerContext(rctx);
			runner.setDirectory(ProjectConfig.getCWD());
			runner.setOut(bufferedOut);
			runner.run();

			// Flush output to be sure output started is in outputBytes
			bufferedOut.flush();

			// These properties are read from the cloned context, not the caller's.
			Boolean error = (Boolean) rctx.getProperty("sqldev.error");
			String errorType = (String) rctx.getProperty("sqldev.last.err.type");
			// An error with no SQL code, such as a failed runner command, matches none of the codes below.
			int errorCode = rctx.getProperty("sqldev.last.err.sqlcode") instanceof Integer code ? code : 0;

			// Unboxing throws NullPointerException if the run never set sqldev.error.
			if (error) {
				// Check if the script is a create object, but the object in the database already exists
				if (955 == errorCode) {
					throw new DatabaseException("Name is already used by an existing object\n");
				}

				// Check if the script adds a referential constraint that already exists
				if (2275 == errorCode) {
					// Codes 2275 and 2443 are treated as non-fatal, so a message is returned.
					// Every other error is thrown.
					return "Such a referential constraint already exists in the table\n";
				}

				// Check if the script is an Alter table to drop a constraint but the constraint does not exist
				if (2443 == errorCode) {
					return "Alter table drop constraint, constraint not found\n";
				}

				// Check if the script is a drop index while the index is being used as a unique or primary key for enforcement
				if (2429 == errorCode) {
					throw new DatabaseException("Attempted to drop an index that is being used as the enforcement mechanism for unique or primary key.\n");
				}

				// Check if the referenced table or view does not exist
				if (942 == errorCode) {
					throw new DatabaseException("The specified table or view did not exist\n");
				}

				if (4080 == errorCode) {
					throw new DatabaseException("The TRIGGER name is invalid\n");
				}

				// Show catch all error message
				if (!outputBytes.toString().isEmpty()) {
					throw new DatabaseException(outputBytes.toString().trim());
				} else {
					throw new DatabaseException((String) runner.getScriptRunnerContext().getProperty("sqldev.last.err.message.forsqlcode"));
				}

			} else {
				// With no error flag set, compile errors are detected only through the object type
				// and the PLS code in the output.
				if (errorType != null) {
					if (("PACKAGE".equals(errorType) || "TYPE".equals(errorType) || "TYPE BODY".equals(errorType))
							&& outputBytes.toString().contains("PLS-00201:")) {
						throw new DatabaseException("You tried to reference either an undeclared variable, exception, procedure, or other\nitem, or an item to which no privilege was granted or an item to which privilege was\ngranted only through a role.\n");
					}

					if ("TYPE".equals(errorType) && outputBytes.toString().contains("PLS-00905:")) {
						throw new DatabaseException("An invalid package specification or stored subprogram was referenced. A package\nspecification or stored subprogram is invalid if its source code or any database object\nit references has been DROPped, REPLACEd, or ALTERed since it was last compiled.\n");
					}
				}
			}

			// return normal output
			String result = outputBytes.toString(encoding);

			if (!result.isEmpty()) {
				return result;
			} else {
				// This marker text is echoed back unchanged so callers see that a no-op ran.
				if (sql.equals("-- object is the same nothing to do")) {
					return sql;
				} else if (DEBUG) {
					return "Executed :" + sql + System.lineSeparator() + "Returned no results!!" + System.lineSeparator();
				} else {
					return "";
				}
			}

		} catch (IOException e) {
			if (DEBUG) {
				ProjectConfig.getCurrentContext().writeln(Throwables.getStackTrace(e));
			}
			throw new DatabaseException(e.getMessage());
		}
	}

	/**
	 * Runs on a clone so that settings such as error handling and the buffer do not leak into the
	 * user's session. The clone shares the session's current connection.
	 */
	private static ScriptRunnerContext getScriptRunnerContext() {
		ScriptRunnerContext orig = ProjectConfig.getCurrentContext();
		ScriptRunnerContext ctx = orig.clone();
		ctx.consumerRuning(true);
		ctx.setCurrentConnection(ProjectConfig.getCurrentContext().getCurrentConnection());
		ctx.putProperty("script.runner.appinfo.arraylist", new ArrayList<String>());
		ctx.putProperty("output_stream_wrapper", new WrapListenBufferOutputStream(new BufferedOutputStream(System.out)));
		ctx.setSQLPlusBuffer(new Buffer());
		ctx.putProperty("script.runner.using.systemout", true);
		ctx.setSqlError(4);
		ctx.putProperty("sqlplus.error.logging", true);
		ctx.putProperty("script.runner.exit_int_whenever", 2);
		ctx.putProperty("script.runner.exit_int_whenever.wassqlcode", true);
		ctx.setTopLevel(false);
		ctx.putProperty("SQLBLANKLINES", "ON");
		return ctx;
	}

}
