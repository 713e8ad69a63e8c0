package oracle.dbtools.extension.project.core.verify.services.project;

import java.util.HashMap;

import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;

public class SqlClVersionService implements VerifyServiceInterface {

	@Override
	public String getName() {
		return "sqlclversion";
	}

	@Override
	public String getGroup() {
		return "project";
	}

	@Override
	public boolean doTest(HashMap<String, Object> params) {
		try {
			String expectedVersion=ProjectSettings.getSettingAsString("sqlcl.version");
			String currentVersion=ProjectConfig.getSqlclVersion();
			// The error fires when the expected version is lower than the current one. A null
			// expected setting is an error.
			if (expectedVersion==null || compareVersions(expectedVersion, currentVersion)<0) {
				addMessage(MessageLevel.ERROR, VerifyMessages.format("BAD_VERSION", expectedVersion, currentVersion)); 
			} else {
				addMessage(MessageLevel.INFO, "SQLcl Version check passed");
				return true;
			}
		} catch (Exception e) {
			// "EXCEPTION" is passed as message text and "exception" as the grouping type, with the
			// exception kept as detail.
			addMessage(MessageLevel.ERROR, "EXCEPTION","exception", e);
		}

		return false;
	}

	/**
	 * Compares dotted versions numerically, part by part; a missing part counts as 0, so 24.3
	 * equals 24.3.0 and 24.9 is lower than 24.10.
	 */
	private static int compareVersions(String first, String second) {
		String[] firstParts = first.trim().split("\\.");
		String[] secondParts = second.trim().split("\\.");
		for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
			int compared = Long.compare(i < firstParts.length ? Long.parseLong(firstParts[i]) : 0,
					i < secondParts.length ? Long.parseLong(secondParts[i]) : 0);
			if (compared != 0) {
				return compared;
			}
		}
		return 0;
	}

}
