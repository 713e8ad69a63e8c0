// Stand-in for the host SQL parser's parse tree node: the tokens from..to-1 of the source. The
// stand-in parser builds no grammar, so a node has no children and recognises no symbol.
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

public class ParseNode {
    public final int from;
    public final int to;
    private final List<ParseNode> children = new ArrayList<>();

    public ParseNode(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public List<ParseNode> children() {
        return children;
    }

    public boolean contains(String symbol) {
        return false;
    }

    public String content(List<LexerToken> src) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < to; i++) {
            text.append(i > from ? " " : "").append(src.get(i).content);
        }
        return text.toString();
    }
}
