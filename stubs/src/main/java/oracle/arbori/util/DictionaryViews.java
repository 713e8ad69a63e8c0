// Stand-in for the host's dictionary view translation: the stand-in database has the views the
// queries name, so a query is returned as it is.
package oracle.arbori.util;

public class DictionaryViews {
    public String translate(String query) {
        return query;
    }
}
