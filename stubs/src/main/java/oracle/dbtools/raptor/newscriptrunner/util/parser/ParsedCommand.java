// Stand-in for the host's parsed command: the words after a subcommand, read against that
// subcommand's options ("-name value" for an option with a value, "-name" for a flag).
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParsedCommand {

    /** The command's type: the options it accepts. */
    public static class Type {
        private final List<Option<?>> options;

        public Type(List<Option<?>> options) {
            this.options = options;
        }

        public List<Option<?>> getOptions() {
            return options;
        }
    }

    private final Type type;
    private final Map<Id, Object> values = new HashMap<>();

    /** Throws IllegalArgumentException for a word that is no option, or an option with no value. */
    public ParsedCommand(Type type, List<String> words) {
        this.type = type;
        for (int i = 0; i < words.size(); i++) {
            Option<?> option = find(words.get(i).replaceFirst("^-", ""));
            if (option == null || !words.get(i).startsWith("-")) {
                throw new IllegalArgumentException("Unknown option: " + words.get(i));
            }
            if (option.isFlag()) {
                values.put(option.getId(), Boolean.TRUE);
            } else if (++i < words.size()) {
                values.put(option.getId(), words.get(i));
            } else {
                throw new IllegalArgumentException("Option " + words.get(i - 1) + " needs a value");
            }
        }
    }

    private Option<?> find(String name) {
        for (Option<?> option : type.getOptions()) {
            if (option.getName().equalsIgnoreCase(name)) {
                return option;
            }
        }
        return null;
    }

    public Type getType() {
        return type;
    }

    public boolean isFlagSet(Id id) {
        return Boolean.TRUE.equals(getOptionValue(id));
    }

    public Object getOptionValue(Id id) {
        if (type != null && find(id.getName()) == null) {
            throw new IllegalArgumentException("No option " + id.getName());
        }
        return values.get(id);
    }
}
