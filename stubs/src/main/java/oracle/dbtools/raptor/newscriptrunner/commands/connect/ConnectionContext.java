// Stand-in for the host's connection service: the properties of the current connection.
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

public class ConnectionContext {
    private final PropertyValues currentPropertyValues;

    public ConnectionContext(PropertyValues currentPropertyValues) {
        this.currentPropertyValues = currentPropertyValues;
    }

    public PropertyValues getCurrentPropertyValues() {
        return currentPropertyValues;
    }
}
