/*
 * Looks up texts by key in a bundle named after this class, and format fills their {0}-style
 * placeholders through MessageFormat.
 */
package oracle.dbtools.extension.project.commands;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the ProjectMessages.properties bundle beside this class.
 */
public class ProjectMessages {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(ProjectMessages.class.getName());

	public static String getString(String key) {
		// An unknown key throws MissingResourceException.
		return BUNDLE.getString(key);
	}

	public static String format(String key, Object... args) {
		return MessageFormat.format(getString(key), args);
	}
}
