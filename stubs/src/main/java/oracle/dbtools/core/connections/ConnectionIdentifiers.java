// Stand-in for the host's connection identifier factory.
package oracle.dbtools.core.connections;

import oracle.dbtools.connections.api.Connections;

public class ConnectionIdentifiers {
    public static Connections.Identifier createIdentifier(String name) {
        return new Connections.Identifier(name);
    }
}
