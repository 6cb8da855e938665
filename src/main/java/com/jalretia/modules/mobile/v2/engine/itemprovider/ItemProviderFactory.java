package com.jalretia.modules.mobile.v2.engine.itemprovider;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateReadable;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Item;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.lib.Clock;

/**
 * Reads the items of the folder of a sync state from the mailbox and compares them with the state.
 */
@Singleton
public class ItemProviderFactory
{
  private static final byte ANY_TYPE     = -1;
  private static final byte TYPE_FOLDER  = 1;
  private static final byte TYPE_CONVERSATION = 4;
  private static final byte TYPE_MESSAGE = 5;

  private final Clock mClock;

  @Inject
  public ItemProviderFactory(Clock clock)
  {
    mClock = clock;
  }

  public ItemProvider createItemProvider(Mailbox mailbox, OperationContext operationContext,
                                         SyncStateReadable syncState, Context context)
  {
    Map<ItemId, ItemInfo> items = new HashMap<ItemId, ItemInfo>();
    ItemId folderId = syncState.getFolderId();
    for (Integer id : mailbox.listItemIds(operationContext, itemType(syncState), folderId.getItemId()))
    {
      Item item = mailbox.getItemById(operationContext, id, ANY_TYPE);
      items.put(folderId.subItemId(id), new ItemInfo(id, item.getModifiedSequence(), item.getDate()));
    }
    long timeWindow = syncState.getTimeWindow();
    long oldestDate = timeWindow <= 0 ? Long.MIN_VALUE : mClock.now() - timeWindow;
    return new ItemProvider(syncState, items, oldestDate);
  }

  /**
   * The type of the items a folder holds for the device: its default view, or messages for the
   * folders that have none.
   */
  static byte itemType(SyncStateReadable syncState)
  {
    byte folderType = syncState.getFolderType();
    if (folderType <= 0 || folderType == TYPE_FOLDER || folderType == TYPE_CONVERSATION)
    {
      return TYPE_MESSAGE;
    }
    return folderType;
  }
}
