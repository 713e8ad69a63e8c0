// Stand-in for the host SQL parser's token kinds (the host's parser is not rebuilt here).
package oracle.dbtools.parser;

public enum Token {
    IDENTIFIER, DQUOTED_STRING, QUOTED_STRING, DIGITS, OPERATION
}
