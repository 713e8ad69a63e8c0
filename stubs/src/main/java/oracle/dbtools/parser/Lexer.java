// Stand-in for the host SQL parser's lexer: words, quoted names, strings and numbers; comments and
// white space are skipped; any other character is a single OPERATION token.
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

public class Lexer {
    public static List<LexerToken> parse(String input) {
        List<LexerToken> tokens = new ArrayList<>();
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            int start = i;
            Token type;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (input.startsWith("--", i)) {
                int eol = input.indexOf('\n', i);
                i = eol < 0 ? input.length() : eol;
                continue;
            } else if (input.startsWith("/*", i)) {
                int close = input.indexOf("*/", i + 2);
                i = close < 0 ? input.length() : close + 2;
                continue;
            } else if (Character.isLetter(c) || c == '_') {
                while (i < input.length() && (Character.isLetterOrDigit(input.charAt(i)) || "_$#".indexOf(input.charAt(i)) >= 0)) {
                    i++;
                }
                type = Token.IDENTIFIER;
            } else if (Character.isDigit(c)) {
                while (i < input.length() && (Character.isDigit(input.charAt(i)) || input.charAt(i) == '.')) {
                    i++;
                }
                type = Token.DIGITS;
            } else if (c == '"' || c == '\'') {
                i = input.indexOf(c, i + 1);
                while (c == '\'' && i >= 0 && i + 1 < input.length() && input.charAt(i + 1) == '\'') {
                    i = input.indexOf(c, i + 2);
                }
                i = i < 0 ? input.length() : i + 1;
                type = c == '"' ? Token.DQUOTED_STRING : Token.QUOTED_STRING;
            } else {
                i++;
                type = Token.OPERATION;
            }
            tokens.add(new LexerToken(input.substring(start, i), type, start, i));
        }
        return tokens;
    }
}
