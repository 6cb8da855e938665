/*
 * Applies a client's change to an existing message: read state, categories, follow-up flag
 * metadata and, when EmailHelperAction asks for it, a rebuilt MIME body saved as a draft over the
 * same item id. Requests the parser marked as broken are rejected with ConversionError before the
 * mailbox is touched. Each mailbox write is followed by re-reading the message, so the final
 * addItem records the sequence and date of the last change. An InvalidSyncRequestException
 * produces ConversionError and other mailbox failures produce ServerError, while a missing message
 * is only logged.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.ChangeResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.modules.mobile.v2.as.exceptions.InvalidSyncRequestException;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.MailFlagData;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.modules.mobile.v2.engine.actions.utils.UpsertTagsAction;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritable;

import javax.mail.internet.MimeMessage;

import org.openzal.zal.Flag;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedMessage;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;

public class ChangeEmailAction implements Action
{

  private final Mailbox mMailbox;
  private final SyncStateWritable mSyncState;
  private final ItemId mItemId;
  private final MailCommandData mMailCommandData;
  private final UpsertTagsAction mUpsertTagsAction;
  private final OperationContext mOperationContext;
  private final MobileLogHelperFactory mMobileLogHelperFactory;
  private final EmailHelperAction mEmailHelperAction;
  private final Context mContext;

  /**
   * No injection annotation: callers build this action directly with every collaborator, including
   * the EmailHelperAction and the request Context used for the MIME rebuild.
   */
  public ChangeEmailAction(
    Mailbox mailbox,
    SyncStateWritable syncState,
    ItemId itemId,
    MailCommandData mailCommandData,
    UpsertTagsAction upsertTagsAction,
    OperationContext operationContext,
    MobileLogHelperFactory mobileLogHelperFactory,
    EmailHelperAction emailHelperAction,
    Context context
  )
  {
    mMailbox = mailbox;
    mSyncState = syncState;
    mItemId = itemId;
    mMailCommandData = mailCommandData;
    mUpsertTagsAction = upsertTagsAction;
    mOperationContext = operationContext;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mEmailHelperAction = emailHelperAction;
    mContext = context;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }

  @Override
  public void execute(AsWriter writer , Encoder encoder ) throws Exception
  {
    final MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(
      mMailbox,
      mOperationContext
    );
    mobileLogHelper.add("Receiving changes on message ")
                   .add(mItemId.toString())
                   .add(" for ")
                   .addAccountName()
                   .addFolderName(
                     " on folder ", mSyncState.getFolderId()
                   )
                   .info();

    // A parsing error is answered with ConversionError and no item type, without logging and
    // before the message is looked up.
    if( mMailCommandData.hasParsingError() )
    {
      new ChangeResponseEvent(
        mItemId.toString(),
        Optional.empty(),
        SyncStatus.ConversionError
      ).encode(writer, encoder);
      return;
    }

    Message item;
    try
    {
      item = mMailbox.getMessageById(
        mOperationContext,
        mItemId.getItemId()
      );
    }
    catch( NoSuchItemException e )
    {
      mobileLogHelper.add(
        "Unable to change message, message not found: ")
                     .add(mItemId.toString())
                     .add(
                       " for ")
                     .addAccountName()
                     .addFolderName(
                       " on folder ", mSyncState.getFolderId()
                     )
                     .err(
                     );
      // A missing message is logged without the exception and gets no response; the sync state is
      // unchanged.
      return;
    }

    try
    {
      mUpsertTagsAction.upsertTags(
        mMailCommandData.getCategories(),
        item,
        mMailbox,
        mOperationContext
      );

      Optional<Boolean> isReadParameter = mMailCommandData.getRead();
      // The tag is altered only when the requested read state differs from the current one:
      // read=true on an unread message gives true == true, so unread is set to false; read=true on
      // an already read message gives true == false and nothing is written.
      if( isReadParameter.hasValue() &&
        isReadParameter.getValue() == item.isUnread() )
      {
        mMailbox.alterTag(
          mOperationContext,
          item.getId(),
          (byte) 5,
          Flag.ID_UNREAD,
          !isReadParameter.getValue()
        );
        // Re-read so the flag bitmask taken below already reflects the unread change.
        item = mMailbox.getMessageById(
          mOperationContext,
          mItemId.getItemId()
        );
      }

      // newFlag starts from the stored bitmask and only the flagged bit is changed below; every
      // other bit is written back as it was.
      int newFlag = item.getFlagBitmask();
      // Created empty when absent so the put and remove calls below and setCustomData always have
      // an object to work on.
      Item.CustomMetadata customData = item.getCustomData("ZxMobile");
      if( customData == null )
      {
        customData = new Item.CustomMetadata("ZxMobile");
      }

      Optional<MailFlagData> flagData = mMailCommandData.getFlagData();
      if( flagData.hasValue() )
      {
        Optional<Integer> status = flagData.getValue().getFlagStatus();
        if( status.hasValue() )
        {
          // 0 = clear, 1 = active, 2 = complete
          switch( status.getValue() )
          {
          case 0:
            newFlag = newFlag & ~Flag.BITMASK_FLAGGED;
            customData.remove(
              "flag"
            );
            break;
          // Status 1 records the active state in the custom metadata under "flag" and leaves the
          // flagged bit cleared in the bitmask.
          case 1:
            customData.put(
              "flag",
              Boolean.TRUE.toString()
            );
            newFlag = newFlag & ~Flag.BITMASK_FLAGGED;
            break;
          // Status 2 sets the flagged bit, for example a bitmask of 0 becomes
          // Flag.BITMASK_FLAGGED, and drops the "flag" entry.
          case 2:
            newFlag = newFlag | Flag.BITMASK_FLAGGED;
            customData.remove(
              "flag"
            );
            break;
          default:
            // An unknown status leaves both the bitmask and the custom data as they were, but a
            // flag type sent with it is still stored below.
            ZELog.mobile.err(
              "[ChangeEmailAction] Unknown status " + status.getValue()
            );
            break;
          }
        }
        else
        {
          // Flag data that carries no status is handled like status 0.
          newFlag = newFlag & ~Flag.BITMASK_FLAGGED;
          customData.remove(
            "flag"
          );
        }

        Optional<String> type = flagData.getValue().getFlagType();
        if( type.hasValue() )
        {
          // The flag type is only ever added here; when none is sent, an earlier "flagtype" value
          // stays in the metadata.
          customData.put(
            "flagtype",
            type.getValue()
          );
        }
      }
      // Custom data and flags are written even when no flag data was sent; they then go back
      // unchanged, or an empty ZxMobile entry is stored if none existed.
      mMailbox.setCustomData(
        mOperationContext,
        item.getId(),
        (byte) 5,
        customData
      );
      mMailbox.setFlags(
        mOperationContext,
        item.getId(),
        (byte) 5,
        newFlag
      );
      item = mMailbox.getMessageById(
        mOperationContext,
        mItemId.getItemId()
      );

      // When a new MIME is needed it is built from the current message's MIME and saved as a draft
      // under the same item id, then the message is read again for its new sequence.
      if( mEmailHelperAction.needCreateMimeMessage(mMailCommandData) )
      {
        final MimeMessage mimeMessage = mEmailHelperAction.createMimeMessage(
          mMailbox,
          mContext,
          mMailCommandData,
          Optional.of(item.getMimeMessage())
        );
        mMailbox.saveDraft(
          mOperationContext,
          new ParsedMessage(
            mimeMessage,
            mMailbox.attachmentsIndexingEnabled()
          ),
          mItemId.getItemId()
        );
        item = mMailbox.getMessageById(
          mOperationContext,
          mItemId.getItemId()
        );
      }
      // Reached only when every write above succeeded; any exception skips this, so the sync state
      // is not advanced.
      mSyncState.addItem(
        mItemId,
        item.getModifiedSequence(),
        item.getDate()
      );

    }
    catch( InvalidSyncRequestException e )
    {
      // Logged through ZELog with the full exception text rather than through the mobile log
      // helper.
      ZELog.mobile.err(
        Utils.exceptionToString(e)
      );
      new ChangeResponseEvent(
        mItemId.toString(),
        Optional.empty(),
        SyncStatus.ConversionError
      ).encode(writer, encoder);
    }
    catch( final ZimbraException e )
    {
      // Other mailbox failures are logged and answered with ServerError, with no sync state update.
      mobileLogHelper.add(
        "Unable to modify message ")
                     .add(mItemId.toString()).add(" for ")
                     .addAccountName()
                     .addFolderName(
                       " on folder ", mSyncState.getFolderId()
                     )
                     .err(e);
      new ChangeResponseEvent(
        mItemId.toString(),
        Optional.empty(),
        SyncStatus.ServerError
      ).encode(writer, encoder);
    }
  }

}
