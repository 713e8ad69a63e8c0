package oracle.dbtools.extension.project.core.utils;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.connections.api.Connections;
import oracle.dbtools.core.connections.ConnectionIdentifiers;
import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.storage.ConnectionStorage;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NamedConnectionProperty;

public class NamedConnections {
	/**
	 * All three fields are shared static state with no synchronization; the maps are refilled on
	 * each listing.
	 */
	static ConnectionStorage fileSystem = ConnectionStorage.instance();
	private static final Map<String, Connections.Identifier> names = new HashMap<>();
	private static final Map<Connections.Identifier, ConnectionDefinition> connectionDefinitions = new HashMap<>();
	
	public static Map<String, Connections.Identifier> listNamedConnections(){
		// Every call reloads every stored connection into the emptied maps, so a connection removed
		// from storage is no longer listed. The returned map is the live internal one.
		names.clear();
		connectionDefinitions.clear();
		fileSystem.listConnectionDirectories().forEach(id -> loadConnection(id, fileSystem));
		return names;
	}

	/**
	 * Returns the name of the current connection
	 * 
	 * @return - current connection name
	 */
	public static String getCurrentConnectionName() {
		ConnectionContext connectionContext = (ConnectionContext) ProjectConfig.getCurrentContext().getService(ConnectionContext.class);
		PropertyValues propertyValues = connectionContext.getCurrentPropertyValues();
		// This throws ClassCastException if the name property is not a String, and
		// NullPointerException if the context has no ConnectionContext.
		return (String) propertyValues.getValueOf(NamedConnectionProperty.NAME);
	}
	

	private static void loadConnection(String identifier, ConnectionStorage fileSystem) {
		Connections.Identifier ci = ConnectionIdentifiers.createIdentifier(identifier);
		ConnectionDefinition def = fileSystem.loadConnection(identifier);
		connectionDefinitions.put(ci, def);
		String connName = def.getConnectionName();
		// Names are the keys, so two definitions with the same connection name keep only the one
		// loaded last.
		names.put(connName, ci);
	}
}
