// Stand-in for the host's named-connection properties.
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

public enum NamedConnectionProperty {
    NAME
}
