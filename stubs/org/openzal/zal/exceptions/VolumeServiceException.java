/*
 * Stand-in for the host mail server's ZAL layer: VolumeServiceException, a failed volume operation.
 */
package org.openzal.zal.exceptions;

public class VolumeServiceException extends ZimbraException
{
  public VolumeServiceException(String message)
  {
    super(message);
  }
}
