package oracle.dbtools.extension.project.core.exceptions;

/**
 * Checked exception carrying only a message.
 */
public class InvalidCommandOptions extends Exception {
    /**
     * It has no constructor that takes a cause, so the message is all a handler receives.
     */
    public InvalidCommandOptions(String message) {
        super(message);
    }

}
