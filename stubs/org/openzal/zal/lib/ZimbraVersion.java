/*
 * Stand-in for the host mail server's ZAL layer: ZimbraVersion, the version of the host. The
 * stand-in host's version is the system property openzal.hostVersion (8.8.15 when unset).
 */
package org.openzal.zal.lib;

public class ZimbraVersion extends Version
{
  public static final String FULL_VERSION = System.getProperty("openzal.hostVersion", "8.8.15");
  public static final String PLATFORM = System.getProperty("os.name") + "_" + System.getProperty("os.arch");
  public static final ZimbraVersion current = new ZimbraVersion(FULL_VERSION);

  public ZimbraVersion(String version)
  {
    super(version);
  }

  public ZimbraVersion(int... parts)
  {
    super(parts);
  }
}
