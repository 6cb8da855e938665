package com.jalretia.modules.powerstore;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.vfs.AbsolutePath;

import org.openzal.zal.MailboxData;

/**
 * Layout of the blobs inside a store: where a mailbox's and an item's blobs go, and the item a
 * blob path belongs to.
 */
public interface StorePathBuilder
{
  AbsolutePath buildPath(StoreAccessor storeAccessor, MailboxData mboxData, ItemData itemData);

  AbsolutePath buildPath(StoreAccessor storeAccessor, MailboxData mboxData);

  BlobInfoFromPath fromPath(StoreAccessor storeAccessor, AbsolutePath path) throws ZxError;

  boolean isCentralized();
}
