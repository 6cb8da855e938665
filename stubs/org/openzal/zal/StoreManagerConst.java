/*
 * Stand-in for the host mail server's ZAL layer: StoreManagerConst; the column of the host's item
 * and revision tables that names an item's volume.
 */
package org.openzal.zal;

public class StoreManagerConst
{
  public static String getVolumeField()
  {
    return "locator";
  }
}
