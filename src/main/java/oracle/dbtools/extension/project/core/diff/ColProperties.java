/*
 * Extracts the name, type and constraint of one column or constraint definition node so that two
 * definitions can be compared piece by piece, and strips precheck_state clauses from a
 * definition's text. Each comparison reads text from each instance's own parse, so definitions
 * from two different scripts can be compared. A shared parser and a compiled delete rule are built
 * once per class load.
 */
package oracle.dbtools.extension.project.core.diff;

import java.util.Map;

import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.ScriptException;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Substitutions;
import oracle.dbtools.parser.plsql.SqlEarley;

public class ColProperties {

  public ColProperties(Parsed target, ParseNode def) {
    this.target=target;
    this.definition=def;
    for (ParseNode tmp: def.children()) {
      if (tmp.contains("datatype")) {
        type=tmp;
        break;
      }
    }
    // A definition without a datatype child takes its name from the second token, and its
    // constraint is its last child because the loop keeps overwriting it.
    if (type!=null) {
      name=target.getSrc().get(def.from).content;
      outer:
        for (ParseNode tmp: def.children()) {
          if (tmp.contains("inline_constraint")) {
            constraint=tmp;
            break outer;
          }                 
        }
      } else {
        name=target.getSrc().get(def.from+1).content;
        for (ParseNode tmp: def.children()) {
          constraint=tmp;
        }
      }
    }

    Parsed target;
    ParseNode definition;
    String    name;
    ParseNode type;
    ParseNode constraint;

    public static boolean sameName(ColProperties props1, ColProperties props2) {
      return props1.name.equalsIgnoreCase(props2.name);
    }

    /**
     * Two missing types count as equal; otherwise the source text is compared ignoring case, so
     * NUMBER and number match.
     */
    public static boolean sameType(ColProperties props1, ColProperties props2) {
      if (props1.type==null) {
        return props2.type==null;
      } else if (props2.type==null) {
        return false;
      } else {
        return props1.type.content(props1.target.getSrc()).equalsIgnoreCase(props2.type.content(props2.target.getSrc()));
      }
    }

    public static boolean sameConstraint(ColProperties props1, ColProperties props2) {
      if (props1.constraint==null) {
        return props2.constraint==null;
      } else if (props2.constraint==null) {
        return false;
      } else {
        return props1.constraint.content(props1.target.getSrc()).equalsIgnoreCase(props2.constraint.content(props2.target.getSrc()));
      }
    }

    /**
     * Re-parses the definition text as col_properties, runs the delete rule, which blanks each
     * precheck_state node, and returns the text with those replacements applied.
     */
    public String reduce(ColProperties cmp){
      final Parsed parsed = new Parsed(target.content(definition),getEarley(),"col_properties");
      final Substitutions replace = new Substitutions(parsed);
      try {
        program.eval(parsed, new Object() {

          public void delete(Parsed target, Map<String,ParseNode> tuple) {
            ParseNode node=tuple.get("node");
            replace.replace(node, "");
          }

        });
      } catch (ScriptException e) {
      }
      return replace.transformInput();
    }

    private static SqlEarley earley=null;

    private static SqlEarley getEarley() {
      if (earley!=null)
        return earley;
      earley=new SqlEarley() {};
      earley.nullifySymbol2Recognize();
      earley.addSymbol2Recognize("col_properties");
      return earley;
    }

    /**
     * Declared after earley so that its null initializer runs first and getEarley then builds the
     * cached parser instead of it being reset afterwards.
     */
    private static Program program=new Program(getEarley());
    static {
      String prg= //
          		  "delete: [node) precheck_state \n"
                  + "->";
	try {
		program.compile(prg);
	} catch (Exception e) {
	}
    }
  }
