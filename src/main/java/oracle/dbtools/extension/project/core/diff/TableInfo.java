/*
 * Collects what DdlDiff needs from one parsed table script by running the ddlDiff.arbori program
 * over the parse. For each rule match the program calls the callback method named after that rule
 * with a tuple of bound nodes, so the lists fill in match order, which ParseDiff relies on when it
 * aligns two tables.
 */
package oracle.dbtools.extension.project.core.diff;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.arbori.util.IO;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.SqlProgram;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;

public class TableInfo {
	Parsed target;
	String tableName;
	List<String> pkColumns=new LinkedList<String>();
	List<ParseNode> columnDefinitions=new LinkedList<ParseNode>();
	List<ParseNode> inlineNamedConstraints=new LinkedList<ParseNode>();
	List<ParseNode> outOfLineNamedConstraints=new LinkedList<ParseNode>();

	/**
	 * Failures in reading, compiling or evaluating the program are thrown to the caller.
	 */
	public TableInfo(Parsed parsed) throws Exception {
		target=parsed;
		String prg=IO.readFile(TableInfo.class, "ddlDiff.arbori");
		Program program=new SqlProgram(prg);

		program.eval(target,new Object() {

			public void columns(Parsed target, Map<String, ParseNode> tuple) {
				ParseNode def=tuple.get("def");
				columnDefinitions.add(def);
			}

			public void table(Parsed target, Map<String, ParseNode> tuple) {
				// If the rule matches more than once, the last match sets the name.
				tableName=target.content(tuple.get("from"),tuple.get("to"));
			}
			public void notInlinedPkColumns(Parsed target, Map<String, ParseNode> tuple) {
				pkColumns.add(target.content(tuple.get("id")));
			}
			public void inlineNamedConstraints(Parsed target, Map<String, ParseNode> tuple) {
				ParseNode constraint=tuple.get("constraint");
				inlineNamedConstraints.add(constraint);
			}
			public void outOfLineNamedConstraints(Parsed target, Map<String, ParseNode> tuple) {
				ParseNode constraint=tuple.get("constraint");
				outOfLineNamedConstraints.add(constraint);
			}
		});
	}

}
