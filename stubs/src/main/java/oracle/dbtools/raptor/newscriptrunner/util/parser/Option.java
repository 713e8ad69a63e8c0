// Stand-in for the host parser's option: a flag when its value type is Boolean, else it takes the
// next word as its value; a SemanticCompleter offers values for Tab completion.
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class Option<T> {
    private final Id id;
    private final Class<T> valueType;
    private final boolean required;
    private final SemanticCompleter completer;

    public Option(Id id, Class<T> valueType, boolean required, SemanticCompleter completer) {
        this.id = id;
        this.valueType = valueType;
        this.required = required;
        this.completer = completer;
    }

    public Option(Id id, Class<T> valueType) {
        this(id, valueType, false, null);
    }

    public Id getId() {
        return id;
    }

    public String getName() {
        return id.getName();
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isFlag() {
        return valueType == Boolean.class;
    }

    public SemanticCompleter getCompleter() {
        return completer;
    }
}
