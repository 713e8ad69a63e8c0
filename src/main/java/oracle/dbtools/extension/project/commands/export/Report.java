package oracle.dbtools.extension.project.commands.export;

import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Output of an export, and its counts: objects written per type, errors per type and objects that
 * failed to format. The export's workers report from their own threads.
 */
public class Report {
	public long formatTiming = 0;
	/**
	 * This map is synchronized because workers add errors from their own threads. It is keyed by
	 * type, so a later error of a type replaces the earlier one.
	 */
	public final Map<String, String> errors = Collections.synchronizedMap(new HashMap<>());
	/**
	 * A TreeMap makes the summary list types alphabetically. It is guarded by this object's lock.
	 */
	private final Map<String, Integer> typeCounts = new TreeMap<>();
	private final List<String> failedFormats = new ArrayList<>();

	public static void writeln(ScriptRunnerContext ctx, String msg) {
		ctx.writeln(msg);
	}

	public static void verbose(ScriptRunnerContext ctx, String msg) {
		if (ProjectConfig.isVerbose()) {
			ctx.writeln(msg);
		}
	}

	public static void debug(ScriptRunnerContext ctx, String msg) {
		if (ProjectConfig.isDebug()) {
			ProjectUtils.writeDebug(ctx, msg);
		}
	}

	public static void warning(ScriptRunnerContext ctx, String msg) {
		ProjectUtils.writeWarn(ctx, msg);
	}

	public static void warning(ScriptRunnerContext ctx, Throwable e) {
		// String.valueOf prints "null" for an exception that has no message.
		warning(ctx, String.valueOf(e.getMessage()));
		debug(ctx, Throwables.getStackTraceAsString(e));
	}

	public static void error(ScriptRunnerContext ctx, String msg) {
		ProjectUtils.writeError(ctx, msg);
	}

	public static void error(ScriptRunnerContext ctx, String msg, Exception e) {
		error(ctx, msg + " " + e.getMessage());
		debug(ctx, Throwables.getStackTraceAsString(e));
	}

	public static void error(ScriptRunnerContext ctx, String type, String name, Exception e) {
		processException(ctx, e, type, name);
	}

	/**
	 * Reports the failure of one object: its type, name and the message; the stack trace in debug
	 * mode.
	 */
	public static void processException(ScriptRunnerContext ctx, Throwable t, String type, String name) {
		error(ctx, type + " " + name + ": " + t.getMessage());
		debug(ctx, Throwables.getStackTraceAsString(t));
	}

	/**
	 * Synchronized because the workers call it from their own threads.
	 */
	public synchronized void addFailedFormat(String type, String name) {
		failedFormats.add(type + " " + name);
	}

	public synchronized void incrTypeCnt(String type) {
		typeCounts.merge(type, 1, Integer::sum);
	}

	/**
	 * Prints the count of each type written, then the errors and the objects that failed to format.
	 */
	public synchronized void print(ScriptRunnerContext ctx) {
		ctx.writeln("*** EXPORT SUMMARY ***");
		// %-20s left-aligns the type in 20 columns: TABLE followed by 15 spaces, then the count.
		typeCounts.forEach((type, count) -> ctx.writeln(String.format("%-20s %d", type, count)));
		errors.forEach((type, message) -> error(ctx, type + ": " + message));
		for (String object : failedFormats) {
			warning(ctx, "Not formatted: " + object);
		}
	}
}
