/*
 * Offers the name of each named connection as a keyword completion and rebuilds the list on every
 * call.
 */
package oracle.dbtools.extension.project.core.completers;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.connections.api.Connections;
import oracle.dbtools.extension.project.core.utils.NamedConnections;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

/**
 * Completer to complete the names of all named connections
 */
public class NamedConnectionsCompleter implements SemanticCompleter {

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {

        LinkedList<CompletionItem> ret = new LinkedList<>();
        // Only the map keys are used, and neither the prefix nor the context is consulted, so
        // every name is returned in the map's iteration order.
        Map<String, Connections.Identifier> names = NamedConnections.listNamedConnections();
        for(Map.Entry<String, Connections.Identifier> name : names.entrySet()){
            ret.add(new CompletionItem(name.getKey(), CompletionItem.Type.KEYWORD));
        }
        return ret;
    }

}
