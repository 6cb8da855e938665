/*
 * Stand-in for the host mail server's ZAL layer: Store, the store of blobs on one volume. The
 * host's own stores are the local volumes; an extension can register others (StoreManager).
 */
package org.openzal.zal;

public class Store
{
  private final String mVolumeId;

  protected Store()
  {
    this(null);
  }

  Store(String volumeId)
  {
    mVolumeId = volumeId;
  }

  public String getVolumeId()
  {
    return mVolumeId;
  }
}
