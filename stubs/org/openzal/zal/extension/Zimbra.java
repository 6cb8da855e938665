/*
 * Stand-in for the host mail server's ZAL layer: Zimbra, the host's handle on the extensions it
 * runs. The stand-in host runs only the extension it was started with, so there is no other
 * extension to shut down or remove, and either call reports that nothing was done.
 */
package org.openzal.zal.extension;

public class Zimbra
{
  public boolean shutdownExtension(String name)
  {
    return false;
  }

  public boolean removeExtension(String name)
  {
    return false;
  }
}
