// Stand-in for the host's changelog command generator; the project only names it as a log source.
package oracle.dbtools.raptor.liquibase.core;

public class CommandGenerator {
}
