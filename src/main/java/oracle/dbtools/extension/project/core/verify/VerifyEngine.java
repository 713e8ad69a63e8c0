/*
 * Keeps one shared engine over a fixed list of six verify services, each with a name and a group,
 * and lets callers run them by name, by group or all at once, then print what each run reported.
 * Lookups by name and by group ignore case, so the group "STAGE" selects services whose group is
 * "Stage". Each run stores the service's messages under its own name in a map that lives as long
 * as the singleton, so a report prints only services that have run, and a new run replaces that
 * service's earlier messages. Runs print one PASSED or FAILED line per service through the current
 * project context.
 */
package oracle.dbtools.extension.project.core.verify;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface.MessageLevel;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface.ServiceMessage;
import oracle.dbtools.extension.project.core.verify.services.project.SqlClVersionService;
import oracle.dbtools.extension.project.core.verify.services.settings.NonPublicSettings;
import oracle.dbtools.extension.project.core.verify.services.stage.StageChangeLogComplete;
import oracle.dbtools.extension.project.core.verify.services.stage.StageChangelogFilesValid;
import oracle.dbtools.extension.project.core.verify.services.stage.StageInRelease;
import oracle.dbtools.extension.project.core.verify.services.stage.VerifySnapshotService;

/**
 * Holds the verify services, runs them by name, by group or all, and reports their messages.
 * Service and group names match whatever their case.
 */
public class VerifyEngine {

	/**
	 * Single shared instance; since results live on it, messages from one run stay visible to any
	 * later report call until the same service runs again.
	 */
	private static final VerifyEngine INSTANCE = new VerifyEngine();

	/**
	 * The order here sets the order of getAllServiceNames and the first-appearance order of
	 * getAllGroupNames, and so the order that runAllGroups and reportAllMessages walk; List.of
	 * makes the list unmodifiable.
	 */
	private final List<VerifyServiceInterface> services = List.of(new SqlClVersionService(), new NonPublicSettings(),
			new StageChangeLogComplete(), new StageChangelogFilesValid(), new StageInRelease(), new VerifySnapshotService());

	/** The messages of each service's last run, with the exception of a run that threw. */
	private final Map<String, List<ServiceMessage>> results = new HashMap<>();

	public static VerifyEngine getInstance() {
		return INSTANCE;
	}

	/**
	 * Linear search that returns the first service whose name equals the given one ignoring case,
	 * or null when none matches.
	 */
	private VerifyServiceInterface find(String name) {
		for (VerifyServiceInterface service : services) {
			if (service.getName().equalsIgnoreCase(name)) {
				return service;
			}
		}
		return null;
	}

	public boolean serviceExists(String name) {
		return find(name) != null;
	}

	/**
	 * A group exists when at least one service's group matches it ignoring case; a null group name
	 * matches none, because equalsIgnoreCase returns false for null.
	 */
	public boolean groupExists(String group) {
		return !getGroupServiceNames(group).isEmpty();
	}

	public List<String> getAllServiceNames() {
		List<String> names = new ArrayList<>();
		for (VerifyServiceInterface service : services) {
			names.add(service.getName());
		}
		return names;
	}

	/**
	 * Distinct group names in order of first appearance; contains compares exactly, so two groups
	 * that differ only in case would both be listed.
	 */
	public List<String> getAllGroupNames() {
		List<String> groups = new ArrayList<>();
		for (VerifyServiceInterface service : services) {
			if (!groups.contains(service.getGroup())) {
				groups.add(service.getGroup());
			}
		}
		return groups;
	}

	/**
	 * Matches case-insensitively but returns the names as the services spell them, which
	 * runService and reportServiceMessages then look up again.
	 */
	public List<String> getGroupServiceNames(String group) {
		List<String> names = new ArrayList<>();
		for (VerifyServiceInterface service : services) {
			if (service.getGroup().equalsIgnoreCase(group)) {
				names.add(service.getName());
			}
		}
		return names;
	}

	/**
	 * Runs one service and prints its group, name and PASSED or FAILED; a service that throws has
	 * failed, with the exception kept as an ERROR message.
	 */
	public boolean runService(String name, HashMap<String, Object> params) {
		VerifyServiceInterface service = find(name);
		boolean passed;
		List<ServiceMessage> messages = new ArrayList<>();
		// executeTest's return value is the pass flag; the service's messages are then copied into
		// a new list, so the stored list is not the service's own.
		try {
			passed = service.executeTest(params);
			messages.addAll(service.getMessages());
		} catch (Exception e) {
			passed = false;
			messages.addAll(service.getMessages());
			messages.add(new ServiceMessage(MessageLevel.ERROR, String.valueOf(e.getMessage()), "exception", e));
		}
		// Stored under the service's own spelling, so a lookup by any case of the name finds it.
		results.put(service.getName(), messages);
		// Fixed-width columns: group padded to 10 and name to 28, e.g. "Stage" plus five spaces,
		// "StageInRelease" plus fourteen spaces, then a space and PASSED.
		ProjectConfig.getCurrentContext().writeln(String.format("%-10s %-28s %s", service.getGroup(), service.getName(), passed ? "PASSED" : "FAILED"));
		return passed;
	}

	/**
	 * Runs every service of the group even after one fails, since &= does not short-circuit; the
	 * result is true only when all pass, and true for a group with no services.
	 */
	public boolean runGroup(String group, HashMap<String, Object> params) {
		boolean passed = true;
		for (String name : getGroupServiceNames(group)) {
			passed &= runService(name, params);
		}
		return passed;
	}

	/**
	 * Runs the groups in order of first appearance and, like runGroup, does not stop at the first
	 * failure.
	 */
	public boolean runAllGroups(HashMap<String, Object> params) {
		boolean passed = true;
		for (String group : getAllGroupNames()) {
			passed &= runGroup(group, params);
		}
		return passed;
	}

	/**
	 * Prints the messages of a service's last run, one a line: level, text and detail, a file shown
	 * relative to the project root. HIDDEN messages show only in debug mode.
	 */
	public void reportServiceMessages(String name, Path root) {
		VerifyServiceInterface service = find(name);
		// Null means the service has not run yet, so nothing, not even its header line, is
		// printed.
		List<ServiceMessage> messages = results.get(service.getName());
		if (messages == null) {
			return;
		}
		ProjectConfig.getCurrentContext().writeln(service.getName() + ":");
		for (ServiceMessage message : messages) {
			if (message.getLevel() == MessageLevel.HIDDEN && !ProjectConfig.isDebug()) {
				continue;
			}
			Object detail = message.getDetail();
			// A File detail is printed relative to root, e.g. root /p and file /p/src/a.sql print
			// as src/a.sql; with a null root the File prints as it is.
			if (detail instanceof File && root != null) {
				detail = root.relativize(((File) detail).toPath().toAbsolutePath());
			} else if (detail instanceof Throwable && !ProjectConfig.isDebug()) {
				detail = null;
			}
			// Each line is indented two spaces: level, colon, message, then the detail after a
			// space when there is one, e.g. "  ERROR: NO_SNAPSHOT
			// src/database/hr/tables/dept.sql".
			ProjectConfig.getCurrentContext().writeln("  " + message.getLevel() + ": " + message.getMessage() + (detail == null ? "" : " " + detail));
		}
	}

	/**
	 * Reports in the order runGroup runs them; a service of the group that has not run prints
	 * nothing.
	 */
	public void reportGroupMessages(String group, Path root) {
		for (String name : getGroupServiceNames(group)) {
			reportServiceMessages(name, root);
		}
	}

	public void reportAllMessages(Path root) {
		for (String name : getAllServiceNames()) {
			reportServiceMessages(name, root);
		}
	}
}
