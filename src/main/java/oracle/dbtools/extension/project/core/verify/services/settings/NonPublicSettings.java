/*
 * Warns about each user setting whose system definition is marked non-public (pub flag "N"); the
 * test passes, with one info message, only when no user setting is flagged.
 */
package oracle.dbtools.extension.project.core.verify.services.settings;

import java.util.HashMap;

import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;

public class NonPublicSettings implements VerifyServiceInterface {

	@Override
	public String getName() {
		return "verifyNonPublicSettings";
	}

	@Override
	public String getGroup() {
		return "settings";
	}

	@Override
	public boolean doTest(HashMap<String, Object> params) {
		// Starts true and turns false at the first flagged key, but the loop goes on so every
		// flagged key gets its own WARN.
		boolean status = true;
		String msg;
		for (String key : ProjectSettings.getUserConfigMap().keySet()) {
			if (ProjectSettings.getSystemConfigMap().get(key).getPub().equals("N")) {
				msg = VerifyMessages.format("NON_PUBLIC_SETTINGS", key);
				addMessage(MessageLevel.WARN, msg);
				status = false;
			}
		}

		// The info message is added only on a clean run, never beside warnings.
		if (status) {
			addMessage(MessageLevel.INFO, VerifyMessages.getString("NON_PUBLIC_SETTINGS_INFO"));
		}

		return status;
	}


}
