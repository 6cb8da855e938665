/*
 * Stand-in for the host mail server's ZAL layer: ZimbraExceptionContainer, where a SOAP handler
 * leaves the error its request ends with.
 */
package org.openzal.zal.soap;

public class ZimbraExceptionContainer
{
  private Exception mException;

  public void setException(Exception exception)
  {
    mException = exception;
  }

  public Exception getException()
  {
    return mException;
  }
}
