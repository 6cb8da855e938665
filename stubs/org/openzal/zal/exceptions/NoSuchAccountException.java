/*
 * Stand-in for the host mail server's ZAL layer: NoSuchAccountException, no account of that name or id.
 */
package org.openzal.zal.exceptions;

public class NoSuchAccountException extends ZimbraException
{
  private final String mName;

  public NoSuchAccountException(String name)
  {
    super("no such account: " + name);
    mName = name;
  }

  /*
   * The name or id that was looked up.
   */
  public String getAccount()
  {
    return mName;
  }
}
