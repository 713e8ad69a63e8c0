// Stand-in for the host's store of named connections: each is a folder under the connections
// folder (system property project.connections.dir, or environment variable PROJECT_CONNECTIONS_DIR,
// else ~/.project-connections) holding connection.properties with name, url, user and password.
package oracle.dbtools.core.connections.storage;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

public class ConnectionStorage {
    private static final ConnectionStorage INSTANCE = new ConnectionStorage();

    public static ConnectionStorage instance() {
        return INSTANCE;
    }

    private static Path folder() {
        String dir = System.getProperty("project.connections.dir", System.getenv("PROJECT_CONNECTIONS_DIR"));
        return dir != null ? Path.of(dir) : Path.of(System.getProperty("user.home"), ".project-connections");
    }

    public List<String> listConnectionDirectories() {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(folder())) {
            try (Stream<Path> dirs = Files.list(folder())) {
                dirs.filter(dir -> Files.exists(dir.resolve("connection.properties")))
                        .forEach(dir -> names.add(dir.getFileName().toString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return names;
    }

    public ConnectionDefinition loadConnection(String identifier) {
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(folder().resolve(identifier).resolve("connection.properties"))) {
            props.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("No named connection " + identifier, e);
        }
        return new ConnectionDefinition(props.getProperty("name", identifier), props.getProperty("url"),
                props.getProperty("user"), props.getProperty("password"));
    }
}
