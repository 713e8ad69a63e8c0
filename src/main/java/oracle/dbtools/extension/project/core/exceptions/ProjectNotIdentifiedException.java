package oracle.dbtools.extension.project.core.exceptions;

/**
 * Checked exception carrying only a message.
 */
public class ProjectNotIdentifiedException extends Exception {
    /**
     * getSettingAsList declares this exception for its project folder check.
     */
    public ProjectNotIdentifiedException(String message) {
        super(message);
    }

}
