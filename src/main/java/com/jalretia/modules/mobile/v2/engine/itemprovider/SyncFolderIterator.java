/*
 * Walks every folder item of the mailbox once, inside the constructor, and keeps a folder only
 * when three checks pass. Its ActiveSync flag must not be disabled, it must map to an ActiveSync
 * item type, and that type must be enabled for the account and folder. The iterator then hands out
 * that fixed list, so folders created afterwards are not seen.
 */
package com.jalretia.modules.mobile.v2.engine.itemprovider;

import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.engine.actions.utils.SyncFeatureEnableProvider;
import com.jalretia.modules.mobile.v2.engine.utils.ActivesyncType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;

/**
 * The folders of a mailbox a device synchronizes: those holding emails, contacts, appointments or
 * tasks whose kind is enabled, leaving out the system folders no device sees.
 */
public class SyncFolderIterator implements Iterator<Folder>
{
  private static final byte TYPE_FOLDER = 1;

  private final Iterator<Folder> mFolders;

  public SyncFolderIterator(
    Mailbox mailbox,
    OperationContext operationContext,
    SyncFeatureEnableProvider syncFeatureEnableProvider,
    Provisioning provisioning
  )
  {
    List<Folder> folders = new ArrayList<Folder>();
    // Items of type 1 are listed, and each is read again by id as a Folder, which carries the view
    // and sync flag the checks need.
    for (Item item : mailbox.getItemList(TYPE_FOLDER, operationContext))
    {
      Folder folder = mailbox.getFolderById(operationContext, item.getId());
      if (folder.isActiveSyncDisabled())
      {
        continue;
      }
      ItemType itemType;
      // Any RuntimeException from folderItemType means the folder has no ActiveSync type; the
      // folder is skipped rather than ending the listing.
      try
      {
        itemType = ActivesyncType.folderItemType(folder.getId(), folder.getDefaultView());
      }
      catch (RuntimeException notSynchronized)
      {
        continue;
      }
      // The check is made per folder, with the account, the mapped type and the folder id.
      if (syncFeatureEnableProvider.isEnabled(mailbox.getAccount(), itemType, folder.getId()))
      {
        folders.add(folder);
      }
    }
    mFolders = folders.iterator();
  }

  @Override
  public boolean hasNext()
  {
    return mFolders.hasNext();
  }

  /**
   * remove is not overridden, so Iterator's default remove throws UnsupportedOperationException.
   */
  @Override
  public Folder next()
  {
    return mFolders.next();
  }
}
