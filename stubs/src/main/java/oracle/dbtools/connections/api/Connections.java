// Stand-in for the host's connections API: the identifier of a stored connection.
package oracle.dbtools.connections.api;

public class Connections {
    public record Identifier(String name) {
    }
}
