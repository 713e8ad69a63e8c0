/*
 * Gives the texts of a bundle named after this class, raw through getString or with {0}-style
 * placeholders filled through format.
 */
package oracle.dbtools.extension.project.commands.verify;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the VerifyMessages.properties bundle beside this class.
 */
public class VerifyMessages {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(VerifyMessages.class.getName());

	public static String getString(String key) {
		// An unknown key throws MissingResourceException.
		return BUNDLE.getString(key);
	}

	public static String format(String key, Object... args) {
		return MessageFormat.format(getString(key), args);
	}
}
