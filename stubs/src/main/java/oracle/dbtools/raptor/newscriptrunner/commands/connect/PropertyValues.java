// Stand-in for the host's connection property values.
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.HashMap;
import java.util.Map;

public class PropertyValues {
    private final Map<Object, Object> values = new HashMap<>();

    public Object getValueOf(Object property) {
        return values.get(property);
    }

    public void setValueOf(Object property, Object value) {
        values.put(property, value);
    }
}
