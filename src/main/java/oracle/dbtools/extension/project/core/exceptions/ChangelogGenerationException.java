package oracle.dbtools.extension.project.core.exceptions;

/**
 * Checked exception for a changelog that cannot be generated.
 */
public class ChangelogGenerationException extends Exception {
    /**
     * Keeps e as the cause, which getCause returns.
     */
    public ChangelogGenerationException(String message, Throwable e) {
        super(message, e);
    }

    public ChangelogGenerationException(String message) {
        super(message);
    }

}
