/*
 * Stand-in for the host mail server's ZAL layer: an error that the host's calls throw.
 */
package org.openzal.zal.exceptions;

public class VolumeServiceException extends ZimbraException {
  public VolumeServiceException(String message) {
    super(message);
  }

  public VolumeServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public VolumeServiceException(Throwable cause) {
    super(cause);
  }
}
