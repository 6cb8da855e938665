/*
 * Operation-blocking error for a volume without deduplication support, recording its volume id.
 */
package com.jalretia.lib.Error;

public class DeduplicationNotSupported extends OperationBlockingError {
  public DeduplicationNotSupported( String volumeId ) {
    super( ErrorCodes.DEDUPLICATION_NOT_SUPPORTED);
    setDetail("volumeId",volumeId);
  }
}
