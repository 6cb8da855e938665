/*
 * Builds the ItemOperations EmptyFolderContents action. When it runs, it resolves the collection
 * id to a folder, deletes the folder's items one at a time and then writes a single response whose
 * status is Success or NotFound. Subfolders are deleted only when deleteSubFolders holds true; an
 * absent value counts as false.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.types.ItemOperationsResponseStatus;
import com.jalretia.modules.mobile.v2.as.events.utils.EmptyFolderContentsResponse;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

/**
 * Empties a folder for ItemOperations: every item in it is deleted, and its subfolders too when
 * the device asks so.
 */
public class EmptyFolderContentsActionFactory
{
  private static final byte ANY_TYPE    = -1;
  private static final byte TYPE_FOLDER = 1;

  public Action create(final Mailbox mailbox, final OperationContext operationContext, final String collectionId,
                       final Optional<Boolean> deleteSubFolders)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        ItemOperationsResponseStatus status = ItemOperationsResponseStatus.Success;
        try
        {
          int folderId = ItemId.fromString(collectionId).getItemId();
          // The returned folder is not kept; the call works as a check, since a RuntimeException
          // from it skips the loop and turns the status into NotFound.
          mailbox.getFolderById(operationContext, folderId);
          for (Integer id : mailbox.listItemIds(operationContext, ANY_TYPE, folderId))
          {
            Item item = mailbox.getItemById(operationContext, id, ANY_TYPE);
            // Items of type TYPE_FOLDER are kept unless the device asked for subfolders to go;
            // every other item is deleted whatever its type.
            if (item.getType() == TYPE_FOLDER && !deleteSubFolders.optValue(false))
            {
              continue;
            }
            mailbox.delete(operationContext, item.getId(), item.getType());
          }
        }
        catch (RuntimeException e)
        {
          // A failure partway through leaves the items already deleted gone, yet the response
          // reports NotFound for the whole folder.
          ZELog.mobile.warn("Unable to empty folder " + collectionId + ": " + e.getMessage());
          status = ItemOperationsResponseStatus.NotFound;
        }
        // Written after both the success path and the RuntimeException path, with the collection
        // id exactly as the device sent it.
        new EmptyFolderContentsResponse(collectionId, status).encode(writer, encoder);
      }

      @Override
      public String toString()
      {
        return "EmptyFolderContentsAction { " + collectionId + " }";
      }
    };
  }
}
