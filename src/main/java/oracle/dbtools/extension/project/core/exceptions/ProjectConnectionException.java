/*
 * Checked exception that records a message and, through two of its constructors, a cause; it
 * exposes no path accessor.
 */
package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

public class ProjectConnectionException extends Exception {

    public ProjectConnectionException(String message, Path path, Throwable cause) {
        super(message, cause);
    }


    public ProjectConnectionException(String message, Throwable e) {
        super(message, e);
    }

    /**
     * Creates the exception with only the message set.
     */
    public ProjectConnectionException(String message, Path path, String action) {
        super(message);
    }

    public ProjectConnectionException(String message) {
        super(message);
    }

}
