/*
 * Adds to the database blob record the compression a Drive blob was stored with, and builds one
 * from a revision row whose fields all arrive as strings.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.Container;
import com.jalretia.modules.drive.server.BlobCompression;

import org.openzal.zal.MailboxData;

public class DriveBlobInfoFromDb extends BlobInfoFromDb
{
  private final BlobCompression mBlobCompression;

  public DriveBlobInfoFromDb(
    MailboxData mboxData,
    ItemData itemData,
    long size,
    String digest,
    boolean isDumpster,
    StoreAccessor storeAccess,
    BlobCompression blobCompression
  )
  {
    super(mboxData, itemData, size, digest, isDumpster, storeAccess);
    mBlobCompression = blobCompression;
  }

  public BlobCompression getCompression()
  {
    return mBlobCompression;
  }

  public static BlobInfoFromDb fromContainer(Container revision, StoreAccessor driveStore)
  {
    // Parsing throws NumberFormatException when "version" or "size" is not numeric. "deleted"
    // becomes true only for the text "true" in any letter case, and any other text gives false.
    return new DriveBlobInfoFromDb(
      new MailboxData(revision.getString("ownerId")),
      new DriveItemData(
        revision.getString("nodeId"),
        Integer.parseInt(revision.getString("version"))
      ),
      Long.parseLong(revision.getString("size")),
      revision.getString("digest"),
      Boolean.parseBoolean(revision.getString("deleted")),
      driveStore,
      BlobCompression.fromName(revision.getString("compressed"))
    );
  }
}
