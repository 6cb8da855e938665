/*
 * Stand-in for the host mail server's ZAL layer: TemporaryIndexingError, thrown by a text
 * extractor when the content can't be indexed now but may be later.
 */
package org.openzal.zal;

public class TemporaryIndexingError extends Exception
{
  public TemporaryIndexingError(String message)
  {
    super(message);
  }
}
