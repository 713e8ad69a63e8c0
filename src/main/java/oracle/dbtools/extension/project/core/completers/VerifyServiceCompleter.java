/*
 * Builds keyword completions from the group names the VerifyEngine singleton reports, one item per
 * name in the order returned; the prefix, context and options are not used.
 */
package oracle.dbtools.extension.project.core.completers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.extension.project.core.verify.VerifyEngine;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class VerifyServiceCompleter implements SemanticCompleter {

	@Override
	public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx,
			Map<String, Object> transformedOptionsMap) {
		VerifyEngine verifyEngine = VerifyEngine.getInstance();
		// The items offered are group names.
		ArrayList<CompletionItem> vals = new ArrayList<CompletionItem>();
		for(String item: verifyEngine.getAllGroupNames()) {
			vals.add(new CompletionItem(item, CompletionItem.Type.KEYWORD));
		}
		return vals;
	}

}
