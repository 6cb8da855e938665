/*
 * Stand-in for the host mail server's ZAL layer: ZalVersion, the version of the ZAL layer that the
 * extension runs on (the ZAL-Required-Version of the build, 1.11).
 */
package org.openzal.zal;

import org.openzal.zal.lib.Version;

public class ZalVersion extends Version
{
  public static final ZalVersion current = new ZalVersion(1, 11);

  public ZalVersion(int... parts)
  {
    super(parts);
  }

  @Override
  public String toString()
  {
    return getMajor() + "." + getMinor();
  }
}
