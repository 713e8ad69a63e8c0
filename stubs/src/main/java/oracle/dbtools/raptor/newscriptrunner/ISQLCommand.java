// Stand-in for the host's parsed statement: the text of one command or SQL statement.
package oracle.dbtools.raptor.newscriptrunner;

public interface ISQLCommand {
    String getSql();
}
