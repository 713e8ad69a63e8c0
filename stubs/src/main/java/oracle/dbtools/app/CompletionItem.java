// Stand-in for the host's completion item: one value offered by Tab completion.
package oracle.dbtools.app;

public class CompletionItem {
    public enum Type { KEYWORD }

    private final String text;
    private final Type type;

    public CompletionItem(String text, Type type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public Type getType() {
        return type;
    }
}
