/*
 * Stand-in for the host mail server's ZAL layer: NoSuchServerException, no server of that name or id.
 */
package org.openzal.zal.exceptions;

public class NoSuchServerException extends ZimbraException
{
  private final String mName;

  public NoSuchServerException(String name)
  {
    super("no such server: " + name);
    mName = name;
  }

  /*
   * The name or id that was looked up.
   */
  public String getServerName()
  {
    return mName;
  }
}
