package oracle.dbtools.extension.project.core.exceptions;

import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * A git reference that does not resolve.
 */
public class GitRefException extends GitAPIException {
    /**
     * As a GitAPIException it is checked and can pass through methods that declare JGit errors.
     */
    public GitRefException(String message) {
        super(message);
    }

}
