/*
 * Checked exception for a verification failure that can name a path; the path stays null unless a
 * path-taking constructor or setPath provides it.
 */
package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

public class GeneralVerifyException extends Exception {
    Path path;
    
    public GeneralVerifyException(String message, Path path, Throwable cause) {
        super(message, cause);
        this.path = path;
    }

    /**
     * Leaves the path null; a caller can attach one later with setPath.
     */
    public GeneralVerifyException(String message, Throwable e) {
        super(message, e);
    }

    public GeneralVerifyException(String message, Path path) {
        super(message);
        this.path = path;
    }

    public GeneralVerifyException(String message) {
        super(message);
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

}
