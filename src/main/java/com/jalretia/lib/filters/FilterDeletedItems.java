/*
 * Keeps backup items that still exist in the backup's selected state but are missing from the live
 * system, passing them to the child filter. filterOut dispatches on the item id type. Mailbox
 * items are checked against the live mailbox, and drive items against the drive accessor. Chat and
 * account ids throw UnsupportedOperationException, so only mailbox and drive items may be given to
 * this filter.
 */
package com.jalretia.lib.filters;

import com.jalretia.lib.Error.UnableToFindStateInDateError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.NoSuchDriveItem;
import com.jalretia.utils.ExceptionReceiver;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;

public class FilterDeletedItems implements Filter<BackupItem>
{
  private final MailboxManager mMailboxManager;
  private final DriveAccessorProvider mDriveAccessorProvider;
  private final ExceptionReceiver mExceptionReceiver;
  private final DriveUserFactory mDriveUserFactory;
  private Filter<BackupItem> mChildFilter;

  public FilterDeletedItems(
    MailboxManager mailboxManager,
    DriveUserFactory driveUserFactory,
    DriveAccessorProvider driveAccessorProvider,
    ExceptionReceiver exceptionReceiver
  )
  {
    mMailboxManager = mailboxManager;
    mDriveUserFactory = driveUserFactory;
    mDriveAccessorProvider = driveAccessorProvider;
    mExceptionReceiver = exceptionReceiver;
    mChildFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut(final BackupItem itemInfo)
  {
    // The interpreter's Boolean becomes the filter result, true meaning the item is excluded.
    return itemInfo.getId().interpret(new BackupItemInterpreter<Boolean>()
    {
      @Override
      public Boolean interpret(BackupZimbraItemId zimbraItemId)
      {
        try
        {
          // Items already deleted in the selected backup state are dropped before any live lookup.
          if(itemInfo.isDeletedMostRecentInSelectedState())
            return true;

          Mailbox mbox = mMailboxManager.getMailboxByAccountId(itemInfo.getId().getAccountId().toString());
          OperationContext octxt = mbox.newOperationContext();

          // A successful lookup means the item still exists live; the code then leaves the try and
          // returns true, excluding it.
          mbox.getItemById(octxt, zimbraItemId.getMailboxId(), (byte)-1);
        }
        catch( NoSuchItemException e) {
          // This is the only path that hands a mailbox item to the child. It is listed before the
          // general ZimbraException handler, so a missing item reaches the child instead of the
          // receiver.
          return mChildFilter.filterOut(itemInfo);
        }
        catch( ZimbraException e )
        {
          // Any other mailbox error is reported and the item is then excluded.
          mExceptionReceiver.continueAfterException( e );
        }
        catch (UnableToFindStateInDateError unableToFindStateInDateError) {
          return true;
        }
        return true;
      }

      @Override
      public Boolean interpret(BackupDriveItemId driveItemId) {
        try {
          if(itemInfo.isDeletedMostRecentInSelectedState())
            return true;

          DriveNodeId nodeId = driveItemId.getDriveNodeId( mDriveUserFactory );
          DriveZimbraAccount driveAccount = nodeId.getOwner();
          // Only the outcome matters here: if info returns normally the node exists and the item
          // is excluded, while NoSuchDriveItem sends it to the child.
          mDriveAccessorProvider.get(nodeId).info(
            driveAccount,
            nodeId,
            Optional.empty(),
            7,
            Optional.empty()
          );
          return true;
        } catch (NoSuchDriveItem e) {
          return mChildFilter.filterOut(itemInfo);
        } catch (DriveError e) {
          // After the receiver is notified, the item falls through to exclusion.
          mExceptionReceiver.continueAfterException( e );
        } catch (UnableToFindStateInDateError unableToFindStateInDateError) {

        }
        // Reached after a DriveError or a missing selected state, both of which exclude the item.
        return true;
      }

      @Override
      public Boolean interpret(BackupChatItemId chatItemId)
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public Boolean interpret(BackupAccountItemId backupAccountItemId)
      {
        throw new UnsupportedOperationException();
      }
    });
  }

  @Override
  public void setChildFilter( Filter<BackupItem> chatItemFilter )
  {
    mChildFilter = chatItemFilter;
  }
}
