package oracle.dbtools.extension.project.commands.stage.transforms;

/**
 * Names of database object types.
 */
public class ObjectTypes {

	/**
	 * The upper case plural of a type: TABLE gives TABLES, INDEX gives INDEXES and PACKAGE_BODY
	 * gives PACKAGE_BODIES.
	 */
	public static String plural(String type) {
		String upper = type.toUpperCase();
		// The check uses the upper-cased name, so index also gives INDEXES.
		if (upper.endsWith("X")) {
			return upper + "ES";
		}
		if (upper.endsWith("Y")) {
			return upper.substring(0, upper.length() - 1) + "IES";
		}
		return upper + "S";
	}
}
