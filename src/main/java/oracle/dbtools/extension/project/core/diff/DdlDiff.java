/*
 * Compares two table DDL scripts and emits ALTER TABLE statements that turn the first table into
 * the second. Each script is parsed and summarized by TableInfo; ParseDiff pairs up column
 * definitions and named constraints, and alters() turns the added, modified, deleted and renamed
 * entries into statements that all use the first table's name.
 */
package oracle.dbtools.extension.project.core.diff;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.parser.plsql.ParsedSql;

public class DdlDiff {

	ParsedSql parsed1=null;
	ParsedSql parsed2=null;

	TableInfo ti1=null;
	TableInfo ti2=null;

	public DdlDiff(String input1, String input2) throws Exception {
		this.parsed1=new ParsedSql(input1);
		this.parsed2=new ParsedSql(input2);
		this.ti1=new TableInfo(parsed1);
		this.ti2=new TableInfo(parsed2);
	}

	public String alters() {
		String ret = "";

		String alter="alter table "+ti1.tableName+"\n";

		// Named constraints carry their name at the second token and columns at the first, hence
		// nameIndex 1 here and 0 below.
		ParseDiff inlineConstraintDiffs = new ParseDiff(ti1.inlineNamedConstraints, parsed1, ti2.inlineNamedConstraints, parsed2) {
			@Override
			public int nameIndex() {
				return 1;
			}
		};


		ParseDiff colDiffs = new ParseDiff(ti1.columnDefinitions, parsed1, ti2.columnDefinitions, parsed2) {
			@Override
			public int nameIndex() {
				return 0;
			}
		};

		// Modified columns whose new definition contains a renamed inline constraint's new name
		// are taken out of modify, since the constraint rename emitted at the end covers that
		// change.
		List<String> included = new LinkedList<String>();
		for (String constr : inlineConstraintDiffs.rename.keySet()) {
			String conDef = inlineConstraintDiffs.rename.get(constr);
			for (String col: colDiffs.modify.keySet()) {
				String colDef=colDiffs.modify.get(col);
				if (colDef.contains(conDef)) {
					included.add(col);
				}
			}
		}
		for (String col: included) {
			colDiffs.modify.remove(col);
		}
		if (colDiffs.add.size()>0) {
			ret+=alter+" add "+parenList(colDiffs.add)+";\n";
		}
		if (colDiffs.modify.size()>0) {
			ret+=alter+" modify "+parenList(colDiffs.modify)+";\n";
		}
		if (colDiffs.delete.size()>0) {
			ret+=alter+" drop "+parenList(colDiffs.delete)+";\n";
		}
		for (String name: colDiffs.rename.keySet()) {
			ret+=alter+" rename column "+name+" to "+colDiffs.rename.get(name)+";\n";
		}

		// List equality is order-sensitive, so reordered key columns also drop and re-create the
		// primary key.
		if (!ti2.pkColumns.equals(ti1.pkColumns)) {
			if (ti1.pkColumns.size()>0) {
				ret+=alter+" drop primary key cascade;\n";
			}
			if (ti2.pkColumns.size()>0) {
				ret+=alter+" add primary key "+parenList(ti2.pkColumns)+";\n";
			}
		}

		ParseDiff outOfLineConstraintDiffs = new ParseDiff(ti1.outOfLineNamedConstraints, parsed1, ti2.outOfLineNamedConstraints, parsed2) {
			@Override
			public int nameIndex() {
				return 1;
			}
		};

		for (String name: outOfLineConstraintDiffs.rename.keySet()) {
			ret+=alter+" rename constraint "+name+" to "+outOfLineConstraintDiffs.rename.get(name)+";\n";
		}
		for (String name: outOfLineConstraintDiffs.delete) {
			ret+=alter+" drop constraint "+name+";\n";
		}
		// Modified out-of-line constraints are dropped here and re-added after the new ones, so
		// every drop comes before every add.
		for (String name: outOfLineConstraintDiffs.modify.keySet()) {
			ret+=alter+" drop constraint "+name+";\n";
		}
		for (String name: outOfLineConstraintDiffs.add.keySet()) {
			ret+=alter+" add "+outOfLineConstraintDiffs.add.get(name)+";\n";
		}
		for (String name: outOfLineConstraintDiffs.modify.keySet()) {
			ret+=alter+" add "+outOfLineConstraintDiffs.modify.get(name)+";\n";
		}
		for (String name: inlineConstraintDiffs.rename.keySet()) {
			ret+=alter+" rename constraint "+name+" to "+inlineConstraintDiffs.rename.get(name)+";\n";
		}

		return ret;
	}

	static final String separator=",\n";
	/**
	 * Wraps the entries in parentheses joined by a comma and newline; it needs a non-empty
	 * collection, which each caller checks first, because the trailing separator is cut off by its
	 * length.
	 */
	private static String parenList(Collection<String> list) {
		String ret="(";
		for (String col: list) {
			ret+=col+separator;
		}
		return ret.substring(0,ret.length()-separator.length())+")";
	}

	/**
	 * Emits the definitions rather than the keys, in key order since the callers pass TreeMaps.
	 */
	private static String parenList(Map<String,String> definitions) {
		String ret="(";
		for (String col: definitions.keySet()) {
			ret+=definitions.get(col)+separator;
		}
		return ret.substring(0,ret.length()-separator.length())+")";
	}


}
