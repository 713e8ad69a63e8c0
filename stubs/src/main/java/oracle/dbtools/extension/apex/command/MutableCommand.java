// Stand-in for the host's application-export command whose option values are set in code; it keeps
// every value it is given, a null key too.
package oracle.dbtools.extension.apex.command;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class MutableCommand extends ParsedCommand {
    private final Map<Id, Object> values = new LinkedHashMap<>();

    public MutableCommand(ParsedCommand.Type type) {
        super(type, List.of());
    }

    public void setOptionValue(Id id, Object value) {
        values.put(id, value);
    }

    @Override
    public Object getOptionValue(Id id) {
        return values.get(id);
    }

    public Map<Id, Object> getOptionValues() {
        return values;
    }
}
