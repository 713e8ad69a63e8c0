/*
 * Checked exception for a failed directory creation that may carry the path involved; constructors
 * without a path argument leave it null until setPath supplies one.
 */
package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

public class CreateDirectoryException extends Exception {
    /**
     * Null unless a path-taking constructor or setPath filled it in.
     */
    Path path;
    
    public CreateDirectoryException(String message, Path path, Throwable cause) {
        super(message, cause);
        this.path = path;
    }

    public CreateDirectoryException(String message, Throwable e) {
        super(message, e);
    }

    public CreateDirectoryException(String message, Path path) {
        super(message);
        this.path = path;
    }

    public CreateDirectoryException(String message) {
        super(message);
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

}
