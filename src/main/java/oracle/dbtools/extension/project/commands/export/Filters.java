package oracle.dbtools.extension.project.commands.export;

import java.util.ArrayList;
import java.util.List;

/**
 * Export filters: predicates on all_objects that every exported object must meet. A filters file
 * holds predicates separated by commas at the top level; lines starting with -- are comments.
 */
public class Filters {

	/**
	 * Appends each filter to a query that has a where clause, as "and (filter)".
	 */
	public static String apply(String query, List<String> filters) {
		StringBuilder filtered = new StringBuilder(query);
		for (String filter : filters) {
			// Each filter is wrapped in parentheses so that an or inside it stays within that
			// filter.
			filtered.append("\n and (").append(filter).append(')');
		}
		return filtered.toString();
	}

	/**
	 * Reads the predicates of a filters file: commas inside parentheses or quotes do not separate.
	 */
	public static List<String> parse(String text) {
		List<String> filters = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		int depth = 0;
		boolean quoted = false;
		for (String line : text.split("\n")) {
			// Only whole comment lines are dropped; a -- after other text stays part of the
			// filter.
			if (line.trim().startsWith("--")) {
				continue;
			}
			for (char c : (line + "\n").toCharArray()) {
				// Each quote toggles quoting, so an escaped '' inside a literal toggles twice and
				// the text stays quoted.
				quoted ^= c == '\'';
				// Parentheses are counted only outside quotes.
				depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
				if (c == ',' && depth == 0 && !quoted) {
					filters.add(current.toString().trim());
					current.setLength(0);
				} else {
					current.append(c);
				}
			}
		}
		filters.add(current.toString().trim());
		// Empty pieces, such as those left by a trailing comma, are removed.
		filters.removeIf(String::isEmpty);
		return filters;
	}
}
