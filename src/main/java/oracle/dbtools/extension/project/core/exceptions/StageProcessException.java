/*
 * Checked exception for a staging step carrying a message, an optional cause and an optional path
 * that setPath may set or overwrite later.
 */
package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

public class StageProcessException extends Exception {
  /**
   * Null when built from a constructor without a path argument.
   */
  Path path;

  public StageProcessException(String message, Path path, Throwable cause) {
    super(message, cause);
    this.path = path;
  }

  public StageProcessException(String message, Throwable e) {
    super(message, e);
  }

  public StageProcessException(String message, Path path, String action) {
    super(message);
    this.path = path;
  }

  public StageProcessException(String message) {
    super(message);
  }

  public Path getPath() {
    return path;
  }

  public void setPath(Path path) {
    this.path = path;
  }

}
