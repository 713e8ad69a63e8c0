// Stand-in for the host's completer of an option's values.
package oracle.dbtools.raptor.newscriptrunner.util.completer;

import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public interface SemanticCompleter {
    List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap);
}
