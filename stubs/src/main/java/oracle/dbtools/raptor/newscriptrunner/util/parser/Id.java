// Stand-in for the host parser's option identifier.
package oracle.dbtools.raptor.newscriptrunner.util.parser;

public interface Id {
    String getName();
}
