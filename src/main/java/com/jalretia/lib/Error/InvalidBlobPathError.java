/*
 * Error carrying the invalid-blob-path code, with the path stored as a detail.
 */
package com.jalretia.lib.Error;

public class InvalidBlobPathError extends ZxError {

  public InvalidBlobPathError(String path) {
    super(ErrorCodes.INVALID_BLOB_PATH);
    setDetail("path", path);
  }
}
