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
			// Plain string comparison, not numeric: "9.0" sorts after "10.0", so the error fires
			// only when the expected string is lexically smaller than the current one. A null
			// expected setting is an error, and a null current version throws inside compareTo.
			if (expectedVersion==null || expectedVersion.compareTo(currentVersion)<0) {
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


}
