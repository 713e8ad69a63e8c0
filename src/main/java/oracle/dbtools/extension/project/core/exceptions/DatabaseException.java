/*
 * Checked exception that records only a message and, through two of its constructors, a cause; it
 * exposes no path accessor.
 */
package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

public class DatabaseException extends Exception {
    public DatabaseException(String message, Path path, Throwable cause) {
        super(message, cause);
    }

    public DatabaseException(String message, Throwable e) {
        super(message, e);
    }

    /**
     * Builds the exception with no cause set.
     */
    public DatabaseException(String message, Path path, String action) {
        super(message);
    }

    public DatabaseException(String message) {
        super(message);
    }

}
