// Stand-in for the host's stored connection definition.
package oracle.dbtools.core.connections.storage;

public class ConnectionDefinition {
    private final String connectionName;
    private final String url;
    private final String user;
    private final String password;

    public ConnectionDefinition(String connectionName, String url, String user, String password) {
        this.connectionName = connectionName;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
