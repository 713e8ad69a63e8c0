// Stand-in for the host's status bar component: after each command the host asks every registered
// component to append its text to the bar.
package oracle.dbtools.raptor.console;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.jline.utils.AttributedString;
import org.jline.utils.AttributedStringBuilder;

public interface StatusBarComponent {

    /** What one component sees of the bar while it updates. */
    class Context {
        private final ScriptRunnerContext scriptRunnerContext;
        private final AttributedStringBuilder bar = new AttributedStringBuilder();

        public Context(ScriptRunnerContext scriptRunnerContext) {
            this.scriptRunnerContext = scriptRunnerContext;
        }

        public ScriptRunnerContext getScriptRunnerContext() {
            return scriptRunnerContext;
        }

        public void append(AttributedString text) {
            bar.append(text);
        }

        public String getText() {
            return bar.toString();
        }
    }

    String getName();

    String getDescription();

    void update(Context context);
}
