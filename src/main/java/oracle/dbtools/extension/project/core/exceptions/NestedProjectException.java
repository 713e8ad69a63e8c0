/*
 * Plain checked exception whose five constructors mirror those of Exception one to one, passing
 * message, cause and the suppression and stack-trace flags straight through.
 */
package oracle.dbtools.extension.project.core.exceptions;

public class NestedProjectException extends Exception {
  public NestedProjectException() {
    super();
  }

  public NestedProjectException(String message) {
    super(message);
  }

  public NestedProjectException(String message, Throwable cause) {
    super(message, cause);
  }

  public NestedProjectException(Throwable cause) {
    super(cause);
  }

  public NestedProjectException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
