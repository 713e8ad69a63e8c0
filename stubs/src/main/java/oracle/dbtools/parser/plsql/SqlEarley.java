// Stand-in for the host's SQL grammar: it only keeps the symbols a caller asks it to recognise.
package oracle.dbtools.parser.plsql;

import java.util.HashSet;
import java.util.Set;

public class SqlEarley {
    private final Set<String> symbols2Recognize = new HashSet<>();

    public void nullifySymbol2Recognize() {
        symbols2Recognize.clear();
    }

    public void addSymbol2Recognize(String symbol) {
        symbols2Recognize.add(symbol);
    }
}
