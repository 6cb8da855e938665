/*
 * Stand-in for the host mail server's ZAL layer: PrimaryStore, the local store of the current
 * message volume.
 */
package org.openzal.zal;

public class PrimaryStore extends Store
{
  PrimaryStore(String volumeId)
  {
    super(volumeId);
  }
}
