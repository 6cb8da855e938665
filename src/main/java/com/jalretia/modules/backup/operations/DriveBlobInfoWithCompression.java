/*
 * Extends BlobInfo by one value, the compression of the stored bytes, which is set at construction
 * and never changed afterwards.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.modules.drive.server.BlobCompression;
import com.jalretia.modules.powerstore.ItemData;

import org.openzal.zal.MailboxData;

/**
 * A drive blob, with the compression the drive database records for its version.
 */
public class DriveBlobInfoWithCompression extends BlobInfo
{
  private final BlobCompression mBlobCompression;

  public DriveBlobInfoWithCompression(
      MailboxData mailboxData,
      ItemData itemData,
      String volumeId,
      long size,
      String blobDigest,
      BlobCompression blobCompression
  ) {
    // The five shared values go to BlobInfo unchanged; only the compression is kept here.
    super(mailboxData, itemData, volumeId, size, blobDigest);
    mBlobCompression = blobCompression;
  }

  public BlobCompression getBlobCompression() {
    return mBlobCompression;
  }
}
