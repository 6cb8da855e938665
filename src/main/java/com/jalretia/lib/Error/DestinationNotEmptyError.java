/*
 * Operation-blocking error carrying the directory-not-empty code, with the given directory stored
 * as a detail.
 */
package com.jalretia.lib.Error;

public class DestinationNotEmptyError extends OperationBlockingError {

  public DestinationNotEmptyError(String directory) {
    super(ErrorCodes.DIRECTORY_NOT_EMPTY);
    setDetail("directory", directory);
  }
}
