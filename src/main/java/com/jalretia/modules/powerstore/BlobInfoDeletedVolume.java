/*
 * Describes a blob whose volume no longer exists. It carries its own volume id in place of a store
 * accessor, and the volume, path and existence queries throw UnsupportedOperationException instead
 * of reaching storage. containerToDriveBlobInfoDeletedVolume builds one for a Drive revision out
 * of a Container's string fields.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;

import org.openzal.zal.MailboxData;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.exceptions.ZimbraException;

public class BlobInfoDeletedVolume extends BlobInfoFromDb
{

  private final String mVolumeId;

  public BlobInfoDeletedVolume(MailboxData mboxData, ItemData itemData, long size, String digest, boolean isDumpster, String volumeId)
  {
    // No accessor is passed, so getVolumeId is overridden to return the stored id instead of
    // asking the accessor.
    super(mboxData, itemData, size, digest, isDumpster, null);
    this.mVolumeId = volumeId;
  }

  @Override
  public String getVolumeId()
  {
    return mVolumeId;
  }

  public int getMailboxGroup()
  {
    // For Zimbra items the group is derived from the numeric mailbox id.
    return mItemData.interpret(new ItemData.InterpreterNoException<Integer>()
    {
      @Override
      public Integer interpret(ZimbraItemData item)
      {
        return ZEUtils.getMboxGroup(getMailboxData().getId());
      }
    });
  }

  @Override
  public StoreVolume getVolume()
  {
    throw new UnsupportedOperationException("Cannot retrieve deleted volume");
  }

  @Override
  public String getBlobPath() throws ZimbraException
  {
    throw new UnsupportedOperationException("Cannot get blob path, volume does not exists");
  }

  @Override
  public boolean doBlobFileExist()
  {
    throw new UnsupportedOperationException("Cannot check blob existence, volume does not exists");
  }

  /**
   * Every field is read as a string and parsed. A missing or non-numeric "version" or "size"
   * throws NumberFormatException, and "deleted" becomes the dumpster flag, true only for "true" in
   * any letter case.
   */
  public static BlobInfoDeletedVolume containerToDriveBlobInfoDeletedVolume(Container revision)
  {
    return new BlobInfoDeletedVolume(
      new MailboxData(revision.getString("ownerId")),
      new DriveItemData(
        revision.getString("nodeId"),
        Integer.parseInt(revision.getString("version"))
      ),
      Long.parseLong(revision.getString("size")),
      revision.getString("digest"),
      Boolean.parseBoolean(revision.getString("deleted")),
      revision.getString("volumeId")
    );
  }
}
