/*
 * I/O error with the reading code; it stores the exception's message, or an empty string when the
 * message is null.
 */
package com.jalretia.lib.Error;

public class IOReadingError extends IOError {

  public IOReadingError( Exception error ) {
    super(ErrorCodes.IO_READING_ERROR);
    setDetail("details", error.getMessage() != null ? error.getMessage() : "");
  }
}
