// Stand-in for the host SQL parser's token: its text, kind and offsets in the source.
package oracle.dbtools.parser;

import java.util.List;

public class LexerToken {
    public final String content;
    public final Token type;
    public final int begin;
    public final int end;

    public LexerToken(String content, Token type, int begin, int end) {
        this.content = content;
        this.type = type;
        this.begin = begin;
        this.end = end;
    }

    /** Whether two texts hold the same tokens, ignoring case and white space. */
    public static boolean equals(String text1, String text2) {
        List<LexerToken> src1 = Lexer.parse(text1);
        List<LexerToken> src2 = Lexer.parse(text2);
        if (src1.size() != src2.size()) {
            return false;
        }
        for (int i = 0; i < src1.size(); i++) {
            if (!src1.get(i).content.equalsIgnoreCase(src2.get(i).content)) {
                return false;
            }
        }
        return true;
    }
}
