/*
 * Writes coloured status lines for project operations to the output of ProjectConfig's current
 * context. Create, move, update, delete, exclude, skip and changelog notices, plus verboseMessage,
 * appear only in verbose mode, debug output only in debug mode, while error, warn and success
 * lines are always written. Each one-argument overload delegates to its colour-taking twin with a
 * fixed default colour. Each colour-taking method also checks the static flush flag, set through
 * setFlush, and when it is true flushes the context's main stream, ignoring any IOException the
 * flush raises.
 */
package oracle.dbtools.extension.project.core.messages;

import com.google.common.base.Throwables;

import java.io.IOException;

import oracle.dbtools.extension.project.commands.UtilMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.utils.ConsoleColors;

public class GeneralMessages {

  
  /**
   * Defaults to true and is shared by every method here; when true, a write is followed by a flush
   * of the context's main output stream so the line shows at once instead of waiting in a buffer.
   */
  static boolean flush = true;
  
  /*=======================================================================
	createDirMsg
 ========================================================================*/
  /**
   * createDirMsg
   */
  public static void createDirMsg(ConsoleColors color, String message) {
			// Writes nothing unless ProjectConfig reports verbose mode; the CREATE_DIR_MESSAGE
			// template is handed the colour code, the reset code and the message, in that order.
			if (ProjectConfig.isVerbose()) {
				ProjectConfig.getCurrentContext()
				.writeln(UtilMessages.format("CREATE_DIR_MESSAGE",
							color.code, ConsoleColors.RESET.code, message));
			}
			// This flush sits outside the verbose check, so it runs on every call even when no
			// line was printed.
			if (flush) {
				try {
					// Any IOException from the flush is swallowed, so reporting never makes the
					// caller's directory work fail.
					ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
				} catch (IOException e) {
				}
			}
	}
  /**
   * createDirMsg
   */
  public static void createDirMsg(String message) {
    // Directory creation is shown in green unless the caller passes another colour.
    createDirMsg(ConsoleColors.GREEN, message);
  }

  /*=======================================================================
	createFileMsg
 ========================================================================*/
  public static void createFileMsg(ConsoleColors color, String message) {
    
    // Same shape as createDirMsg but using the CREATE_FILE_MESSAGE template, with colour, reset
    // and message passed in the same order.
    if (ProjectConfig.isVerbose()) {
      ProjectConfig.getCurrentContext()
          .writeln(UtilMessages.format("CREATE_FILE_MESSAGE",
              color.code, ConsoleColors.RESET.code, message));
    }
    // Also flushes regardless of verbose mode.
    if (flush) {
      try {
        ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
      } catch (IOException e) {
      }
    }
  }
  /**
   * createFileMsg
   */
  public static void createFileMsg(String message) {
    createFileMsg(ConsoleColors.GREEN, message);
  }

  /*=======================================================================
	moveFileMsg
 ========================================================================*/
  public static void moveFileMsg(ConsoleColors color, String fromdir,String todir) {
    
    // MOVE_FILE_MESSAGE takes four arguments: colour, reset, then source and destination; swapping
    // fromdir and todir would print the move backwards.
    if (ProjectConfig.isVerbose()) {
      ProjectConfig.getCurrentContext()
          .writeln(UtilMessages.format("MOVE_FILE_MESSAGE",
              color.code, ConsoleColors.RESET.code, fromdir,todir));
  	  }
  	  // Flushed outside the verbose check, as in createDirMsg.
  	  if(flush){
  		  try {
  			  ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
  		  } catch (IOException e) {
  		  }
  	  }
  }
  /**
   * moveFileMsg
   */
  public static void moveFileMsg(String fromDir,String toDir) {

    // Source is passed before destination, matching the four-argument overload.
    moveFileMsg(ConsoleColors.GREEN, fromDir,toDir);
  }

  /*=======================================================================
	moveFolderMsg
 ========================================================================*/
  public static void moveFolderMsg(ConsoleColors color, String fromdir,String todir) {
    
    // Folder moves use their own template, MOVE_FOLDER_MESSAGE, with the same colour, reset,
    // source, destination argument order as file moves.
    if (ProjectConfig.isVerbose()) {
      ProjectConfig.getCurrentContext()
          .writeln(UtilMessages.format("MOVE_FOLDER_MESSAGE",
              color.code, ConsoleColors.RESET.code, fromdir,todir));
    }
    if (flush) {
      try {
        ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
      } catch (IOException e) {
      }
    }
  }
  /**
   * moveFolderMsg
   */
  public static void moveFolderMsg(String fromDir,String toDir) {

    moveFolderMsg(ConsoleColors.GREEN, fromDir,toDir);
  }
  /*=======================================================================
	createChangeMsg
 ========================================================================*/
  public static void createChangeMsg(ConsoleColors color, String message) {
    // Changelog creation goes through CREATE_CHANGELOG_MESSAGE with the colour, reset, message
    // order shared by the other single-text templates.
    if (ProjectConfig.isVerbose()) {
      ProjectConfig.getCurrentContext()
          .writeln(UtilMessages.format("CREATE_CHANGELOG_MESSAGE",
              color.code, ConsoleColors.RESET.code, message));
    }
    // Last method here whose flush runs even when its mode check printed nothing.
    if (flush) {
      try {
        ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
      } catch (IOException e) {
      }
    }
  }
  /**
   * createChangeMsg
   */
  public static void createChangeMsg(String message) {

    createChangeMsg(ConsoleColors.GREEN, message);
  }

  /*=======================================================================
	createDropChangeMsg
 ========================================================================*/
  public static void createDropChangeMsg(ConsoleColors color, String message) {
    
    // From here through debugException the flush is nested inside the mode check, so a call that
    // prints nothing also skips the flush.
    if (ProjectConfig.isVerbose()) {
      ProjectConfig.getCurrentContext()
          .writeln(UtilMessages.format("CREATE_DROP_LOG_MESSAGE",
              color.code, ConsoleColors.RESET.code, message));
      if (flush) {
        try {
          ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
        } catch (IOException e) {
        }
      }
    }
  }
  /**
   * createDropChangeMsg
   */
  public static void createDropChangeMsg(String message) {

    // Dropped changes default to yellow, setting them apart from the green create and update
    // lines.
    createDropChangeMsg(ConsoleColors.YELLOW, message);
  }

  /*=======================================================================
	updateFileMsg
 ========================================================================*/
  public static void updateFileMsg(ConsoleColors color, String message) {
  
    // UPDATE_FILE_MESSAGE gets colour, reset and message; printing and flushing both depend on
    // verbose mode.
    if (ProjectConfig.isVerbose()) {
      ProjectConfig.getCurrentContext()
          .writeln(UtilMessages.format("UPDATE_FILE_MESSAGE",
              color.code, ConsoleColors.RESET.code, message));
      if (flush) {
        try {
          ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
        } catch (IOException e) {
        }
      }
    }
  }
  /**
   * updateFileMsg
   */
  public static void updateFileMsg(String message) {

    updateFileMsg(ConsoleColors.GREEN, message);
  }
  /*=======================================================================
	updateChangeMsg
 ========================================================================*/
  public static void updateChangeMsg(ConsoleColors color, String message) {
  
    // Changelog updates use UPDATE_CHANGELOG_MESSAGE; as with updateFileMsg, nothing is printed or
    // flushed outside verbose mode.
    if (ProjectConfig.isVerbose()) {
      ProjectConfig.getCurrentContext()
          .writeln(UtilMessages.format("UPDATE_CHANGELOG_MESSAGE",
              color.code, ConsoleColors.RESET.code, message));
      if (flush) {
        try {
          ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
        } catch (IOException e) {
        }
      }
    }
  }
  /**
   * updateChangeMsg
   */
  public static void updateChangeMsg(String message) {

    updateChangeMsg(ConsoleColors.GREEN, message);
  }

  /*=======================================================================
    deleteFileMsg
 ========================================================================*/
  public static void deleteFileMsg(ConsoleColors color, String message) {
    
    // Deletions are reported through the REMOVE_FILE_MESSAGE template, so that key is the one to
    // look for when changing the wording.
    if (ProjectConfig.isVerbose()) {
      ProjectConfig.getCurrentContext()
          .writeln(UtilMessages.format("REMOVE_FILE_MESSAGE", 
              color.code,ConsoleColors.RESET.code, message));
      if (flush) {
        try {
          ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
        } catch (IOException e) {
        }
      }
    }
  }
  /**
   * deleteFileMsg
   */
  public static void deleteFileMsg(String message) {
  
    // Yellow by default, like the exclude, skip and drop-change notices.
    deleteFileMsg(ConsoleColors.YELLOW, message);
  }

  /*=======================================================================
    excludeFileMsg
 ========================================================================*/
  public static void excludeFileMsg(ConsoleColors color, String message) {
    
    // EXCLUDE_FILE_MESSAGE receives colour, reset and message; verbose mode gates both the write
    // and the flush.
    if (ProjectConfig.isVerbose()) {
      ProjectConfig.getCurrentContext()
          .writeln(UtilMessages.format("EXCLUDE_FILE_MESSAGE", 
              color.code,ConsoleColors.RESET.code, message));
      if (flush) {
        try {
          ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
        } catch (IOException e) {
        }
      }
    }
  }
  /**
   * excludeFileMsg
   */
  public static void excludeFileMsg(String message) {
    
    excludeFileMsg(ConsoleColors.YELLOW, message);
  }

  /*=======================================================================
    skipFileMsg
 ========================================================================*/
  public static void skipFileMsg(ConsoleColors color, String message) {
    
    // SKIP_FILE_MESSAGE for skipped files; shares the gating and argument order of excludeFileMsg.
    if (ProjectConfig.isVerbose()) {
      ProjectConfig.getCurrentContext()
          .writeln(UtilMessages.format("SKIP_FILE_MESSAGE", 
              color.code,ConsoleColors.RESET.code, message));
      if (flush) {
        try {
          ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
        } catch (IOException e) {
        }
      }
    }
  }
  /**
   * skipFileMsg
   */
  public static void skipFileMsg(String message) {
    
    skipFileMsg(ConsoleColors.YELLOW, message);
  }

  /*=======================================================================
    skipChangeMsg
 ========================================================================*/
  public static void skipChangeMsg(ConsoleColors color, String message) {
    
    // Skipped changelog entries use SKIP_CHANGELOG_MESSAGE, distinct from the file-level skip
    // template.
    if (ProjectConfig.isVerbose()) {
      ProjectConfig.getCurrentContext()
          .writeln(UtilMessages.format("SKIP_CHANGELOG_MESSAGE", 
              color.code,ConsoleColors.RESET.code, message));
      if (flush) {
        try {
          ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
        } catch (IOException e) {
        }
      }
    }
  }
  /**
   * skipChangeMsg
   */
  public static void skipChangeMsg(String message) {
    
    skipChangeMsg(ConsoleColors.YELLOW, message);
  }

  /*=======================================================================
    verboseMsg
 ========================================================================*/
  public static void verboseMessage(ConsoleColors color, String message) {
    // No template lookup here: the raw message is wrapped directly between the colour code and the
    // reset code, so it is printed exactly as given.
    if (ProjectConfig.isVerbose()) {
      ProjectConfig.getCurrentContext().writeln(color.code + message + ConsoleColors.RESET.code);
      if (flush) {
        try {
          ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * verboseMsg
   */
  public static void verboseMessage(String message) {

    // Plain verbose text defaults to white.
    verboseMessage(ConsoleColors.WHITE, message);
  }

  /*=======================================================================
	debugMsg
 ========================================================================*/
  public static void debugMessage(ConsoleColors color, String message) {
    // Gated on ProjectConfig.isDebug rather than isVerbose, so it follows the debug setting alone.
    if (ProjectConfig.isDebug()) {
      // Same raw wrapping as verboseMessage: colour code, message and reset code on one line.
      ProjectConfig.getCurrentContext().writeln(color.code + message + ConsoleColors.RESET.code);
      if (flush) {
        try {
          ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
        } catch (IOException e) {
        }
      }
    }
  }
  /**
   * debugMsg
   */
  public static void debugMessage(String message) {
    
    // Debug lines default to blue.
    debugMessage(ConsoleColors.BLUE, message);
  }
  /*=======================================================================
	debugExc
 ========================================================================*/

  public static void debugException(ConsoleColors color, Throwable e) {
    
    if (ProjectConfig.isDebug()) {
      // The header opens with the colour code but is not reset; the reset is written only after
      // the trace, on its own line.
      ProjectConfig.getCurrentContext().writeln(color.code+"ERROR/EXCEPTION");
      // Guava's Throwables.getStackTraceAsString renders the full trace, including causes, as one
      // string written in a single call.
      ProjectConfig.getCurrentContext().writeln(Throwables.getStackTraceAsString(e));
      ProjectConfig.getCurrentContext().writeln(ConsoleColors.RESET.code);
      if (flush) {
        // Named e1 because e already names the throwable parameter; a flush failure is ignored
        // here as elsewhere.
        try {
          ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
        } catch (IOException e1) {
        }
      }
    }
  }
  /**
   * debugExc
   */
  public static void debugException(Throwable e) {
    
    // Exceptions under debug default to blue, the same as debug text.
    debugException(ConsoleColors.BLUE, e);
  }
  /*=======================================================================
	errorMessage
 ========================================================================*/
  public static void errorMessage(ConsoleColors color, String message) {
    // Always written, whatever the verbose or debug settings; the text is prefixed with ERROR:
    // inside the colour codes, e.g. errorMessage("bad path") prints the red code, ERROR: bad path,
    // then the reset code.
    ProjectConfig.getCurrentContext().writeln(color.code + "ERROR: " + message + ConsoleColors.RESET.code);
    if (flush) {
      try {
        ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
      } catch (IOException e) {
      }
    }
  }

  /**
   * errorMessage
   */
  public static void errorMessage(String message) {

    // Red is the default for errors.
    errorMessage(ConsoleColors.RED, message);
  }

  /*=======================================================================
	successMessage
 ========================================================================*/
  public static void successMessage(ConsoleColors color, String message) {
    // Always written, with no prefix and no template, between the colour and reset codes.
    ProjectConfig.getCurrentContext().writeln(color.code + message + ConsoleColors.RESET.code);
    if (flush) {
      try {
        ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
      } catch (IOException e) {
      }
    }
  }

  /**
   * successMessage
   */
  public static void successMessage(String message) {

    successMessage(ConsoleColors.GREEN, message);
  }
  

  /*=======================================================================
	warnMessage
 ========================================================================*/
  public static void warnMessage(ConsoleColors color, String message) {
    // Always written, prefixed with WARN: inside the colour codes, like errorMessage but with a
    // different label.
    ProjectConfig.getCurrentContext().writeln(color.code + "WARN: " + message + ConsoleColors.RESET.code);
    if (flush) {
      try {
        ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
      } catch (IOException e) {
      }
    }
  }

  /**
   * warnMessage
   */
  public static void warnMessage(String message) {

    // Warnings default to yellow.
    warnMessage(ConsoleColors.YELLOW, message);
  }

/**
 * Because the flag is static, switching it affects every later message from any caller; turning it
 * off leaves output buffered until something else flushes the stream.
 */
public static void setFlush(boolean flush) {
	GeneralMessages.flush = flush;
}
}
