/*
 * Looks up texts by key in a bundle named after this class, and format fills their placeholders
 * through MessageFormat.
 */
package oracle.dbtools.extension.project.commands.stage;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the StageMessages.properties bundle beside this class.
 */
public class StageMessages {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(StageMessages.class.getName());

	public static String getString(String key) {
		return BUNDLE.getString(key);
	}

	public static String format(String key, Object... args) {
		// MessageFormat treats a single quote as quoting, so a quote meant literally must be
		// doubled in the text.
		return MessageFormat.format(getString(key), args);
	}
}
