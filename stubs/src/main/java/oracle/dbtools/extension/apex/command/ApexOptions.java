// Stand-in for the host's application-export options: one symbol for each option the project
// hands the export.
package oracle.dbtools.extension.apex.command;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;

public class ApexOptions {

    public enum Symbol implements Id {
        APPLICATIONID, SPLIT, EXPNOSUBSCRIPTIONS, EXPTYPE, EXPORIGINALIDS, EXPCOMMENTS, EXPSUBSCRIPTIONS, EXPPKGAPPMAPPING;

        @Override
        public String getName() {
            return name().toLowerCase();
        }
    }

    /** An option with the value it has when none is given. */
    public static class DefaultedOption<T> extends Option<T> {
        private final T defaultValue;

        public DefaultedOption(Id id, Class<T> valueType, T defaultValue) {
            super(id, valueType);
            this.defaultValue = defaultValue;
        }

        public T getDefaultValue() {
            return defaultValue;
        }
    }

    public static final DefaultedOption<Boolean> SPLIT_O = new DefaultedOption<>(Symbol.SPLIT, Boolean.class, false);
}
