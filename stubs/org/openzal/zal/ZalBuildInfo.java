/*
 * Stand-in for the host mail server's ZAL layer: ZalBuildInfo, what the ZAL build reports of
 * itself. The stand-in comes from no published build, so its commit names the stand-in.
 */
package org.openzal.zal;

public class ZalBuildInfo
{
  public static final String COMMIT = "stand-in";
}
