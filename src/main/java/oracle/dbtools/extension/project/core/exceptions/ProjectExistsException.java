package oracle.dbtools.extension.project.core.exceptions;

/**
 * Checked exception carrying only a message.
 */
public class ProjectExistsException extends Exception {
    /**
     * It has no constructor that takes a cause, so only the message travels with it.
     */
    public ProjectExistsException(String message) {
        super(message);
    }

}
