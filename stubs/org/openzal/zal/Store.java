/*
 * Stand-in for the host mail server's ZAL layer: Store, the store of blobs on one volume. The
 * host's own stores are the local volumes; an extension can register others (StoreManager). The
 * host reads each blob through the store of its volume.
 */
package org.openzal.zal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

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

  /**
   * The content of a blob of this store's volume; a local store reads the blob's file.
   */
  public InputStream getContent(MailboxBlob blob) throws IOException
  {
    return new FileInputStream(blob.getFile());
  }
}
