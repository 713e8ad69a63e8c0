/*
 * Formats texts of a bundle named after this class, filling placeholders such as {0} with the
 * arguments through MessageFormat.
 */
package oracle.dbtools.extension.project.commands;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the UtilMessages.properties bundle beside this class.
 */
public class UtilMessages {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(UtilMessages.class.getName());

	public static String format(String key, Object... args) {
		return MessageFormat.format(BUNDLE.getString(key), args);
	}
}
