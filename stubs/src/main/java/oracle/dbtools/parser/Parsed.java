// Stand-in for the host SQL parser's result: the source tokens and one root node spanning them
// (the host's grammar is not rebuilt, so the root has no children).
package oracle.dbtools.parser;

import java.util.List;

import oracle.dbtools.parser.plsql.SqlEarley;

public class Parsed {
    private final String input;
    private final List<LexerToken> src;
    private final ParseNode root;

    public Parsed(String input, SqlEarley earley, String rootSymbol) {
        this.input = input;
        this.src = Lexer.parse(input);
        this.root = new ParseNode(0, src.size());
    }

    public String getInput() {
        return input;
    }

    public List<LexerToken> getSrc() {
        return src;
    }

    public ParseNode getRoot() {
        return root;
    }

    public String content(ParseNode node) {
        return content(node, node);
    }

    /** The source text from the first token of one node to the last token of another. */
    public String content(ParseNode from, ParseNode to) {
        if (from.from >= to.to) {
            return "";
        }
        return input.substring(src.get(from.from).begin, src.get(to.to - 1).end);
    }
}
