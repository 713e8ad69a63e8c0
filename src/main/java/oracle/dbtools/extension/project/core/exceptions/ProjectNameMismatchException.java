/*
 * Plain checked exception mirroring each Exception constructor, so it can be raised with or
 * without a message, with or without a cause, and with suppression or stack-trace capture turned
 * off.
 */
package oracle.dbtools.extension.project.core.exceptions;

public class ProjectNameMismatchException extends Exception {
  public ProjectNameMismatchException() {
    super();
  }

  public ProjectNameMismatchException(String message) {
    super(message);
  }

  public ProjectNameMismatchException(String message, Throwable cause) {
    super(message, cause);
  }

  public ProjectNameMismatchException(Throwable cause) {
    super(cause);
  }

  public ProjectNameMismatchException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
