/*
 * Wraps a Sync or Ping action in a guard that first checks every requested collection id against
 * the hierarchy state and the mailbox. Only when all ids pass does the wrapped action run with the
 * same writer and encoder; otherwise one hierarchy-changed event is encoded and the wrapped action
 * never runs.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.FolderHierarchyChangedEvent;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateReadable;

import java.util.List;

import org.openzal.zal.Mailbox;

/**
 * Runs a Sync or Ping only when the folders it names are part of the folder hierarchy the device
 * last received and still exist; otherwise the device is told to run a FolderSync first.
 */
public class CheckFolderHierarchyActionFactory
{
  public Action create(
    final Mailbox mailbox,
    final List<String> collectionIdList,
    final SyncStateReadable hierarchyState,
    final Action action
  )
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        if (!isKnown(mailbox, collectionIdList, hierarchyState))
        {
          new FolderHierarchyChangedEvent().encode(writer, encoder);
          return;
        }
        action.execute(writer, encoder);
      }

      @Override
      public String toString()
      {
        // Indents each line of the wrapped action's text by two spaces, so nested actions print as
        // a tree.
        return "CheckFolderHierarchyAction {\n  " + action.toString().replaceAll("\n", "\n  ") + "\n}";
      }
    };
  }

  /**
   * Returns true for an empty list; the first failing id ends the loop with false, so later ids
   * are not checked.
   */
  private static boolean isKnown(Mailbox mailbox, List<String> collectionIdList, SyncStateReadable hierarchyState)
  {
    for (String collectionId : collectionIdList)
    {
      ItemId folderId;
      try
      {
        folderId = ItemId.fromString(collectionId);
      }
      catch (IllegalArgumentException e)
      {
        return false;
      }
      // Ids with a mountpoint are checked neither against the state nor the mailbox, so they
      // always pass.
      if (folderId.hasMountpoint())
      {
        continue;
      }
      if (!hierarchyState.hasItem(folderId))
      {
        return false;
      }
      try
      {
        // Only whether the lookup throws matters; the returned folder is discarded, and each
        // lookup gets a fresh operation context.
        mailbox.getFolderById(mailbox.newOperationContext(), folderId.getItemId());
      }
      catch (RuntimeException gone)
      {
        return false;
      }
    }
    return true;
  }
}
