/*
 * Checked exception for a verify step that can name the affected path; getPath returns null when
 * neither a path-taking constructor nor setPath supplied it.
 */
package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

public class VerifyProcessException extends Exception {
    Path path;
    
    public VerifyProcessException(String message, Path path, Throwable cause) {
        super(message, cause);
        this.path = path;
    }

    /**
     * Keeps message and cause; the path stays null here.
     */
    public VerifyProcessException(String message, Throwable e) {
        super(message, e);
    }

    public VerifyProcessException(String message, Path path, String action) {
        super(message);
        this.path = path;
    }

    public VerifyProcessException(String message) {
        super(message);
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

}
