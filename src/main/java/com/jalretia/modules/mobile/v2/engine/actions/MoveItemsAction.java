/*
 * Moves one item and writes exactly one ItemMovedEvent. The checks run in order and the first
 * failure decides the status. An unparsable source or missing item gives 1, and an unparsable or
 * missing destination gives 2. A destination behind a mount point, or a destination account other
 * than the mailbox's, gives 5. An item already in the destination gives 4. A move that throws is
 * logged and gives 5. Otherwise the status is 3, sent with the item's new id.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.ItemMovedEvent;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.factories.MountpointResolver;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.modules.mobile.v2.engine.calendar.SendMeetingInviteEmail;

import org.openzal.zal.Account;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

/**
 * Answers MoveItems for one item of the device's own mailbox: it is moved to the destination
 * folder and keeps its id. Moving into another account's shared folder is refused.
 */
public class MoveItemsAction implements Action
{
  /**
   * Passed as the type argument of getItemById. The status codes below are written as they are
   * into ItemMovedEvent.
   */
  private static final byte ANY_TYPE                  = -1;
  private static final int  STATUS_INVALID_SOURCE      = 1;
  private static final int  STATUS_INVALID_DESTINATION = 2;
  private static final int  STATUS_SUCCESS             = 3;
  private static final int  STATUS_SAME_FOLDER         = 4;
  private static final int  STATUS_FAILURE             = 5;

  private final Mailbox                mMailbox;
  private final Account                mDstAccount;
  private final String                 mSrcItemId;
  private final String                 mDstCollectionId;
  private final OperationContext       mOperationContext;
  private final MobileLogHelperFactory mMobileLogHelperFactory;

  public MoveItemsAction(
    Mailbox mailbox,
    Account dstAccount,
    String srcItemId,
    String dstCollectionId,
    OperationContext operationContext,
    MobileLogHelperFactory mobileLogHelperFactory,
    MountpointResolver mountpointResolver,
    boolean deletesAsMoves,
    SendMeetingInviteEmail sendMeetingInviteEmail
  )
  {
    mMailbox = mailbox;
    mDstAccount = dstAccount;
    mSrcItemId = srcItemId;
    mDstCollectionId = dstCollectionId;
    mOperationContext = operationContext;
    mMobileLogHelperFactory = mobileLogHelperFactory;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    ItemId src;
    Item item;
    try
    {
      // A source such as "12-300" is looked up by 300 alone, in this mailbox.
      src = ItemId.fromString(mSrcItemId);
      item = mMailbox.getItemById(mOperationContext, src.getItemId(), ANY_TYPE);
    }
    catch (RuntimeException e)
    {
      new ItemMovedEvent(mSrcItemId, STATUS_INVALID_SOURCE, Optional.<String>empty()).encode(writer, encoder);
      return;
    }
    ItemId dst;
    try
    {
      dst = ItemId.fromString(mDstCollectionId);
      // The folder returned is discarded. The call only serves to throw when the destination does
      // not exist.
      mMailbox.getFolderById(mOperationContext, dst.getItemId());
    }
    catch (RuntimeException e)
    {
      new ItemMovedEvent(mSrcItemId, STATUS_INVALID_DESTINATION, Optional.<String>empty()).encode(writer, encoder);
      return;
    }
    // Refuses any destination written with a mount point, and any mailbox whose account id differs
    // from the destination account's id.
    if (dst.hasMountpoint() || !mDstAccount.getId().equals(mMailbox.getAccountId()))
    {
      new ItemMovedEvent(mSrcItemId, STATUS_FAILURE, Optional.<String>empty()).encode(writer, encoder);
      return;
    }
    // Compares item ids only. An item in folder 5 asked to move to "5" gets status 4 and is not
    // moved.
    if (item.getFolderId() == dst.getItemId())
    {
      new ItemMovedEvent(mSrcItemId, STATUS_SAME_FOLDER, Optional.<String>empty()).encode(writer, encoder);
      return;
    }
    try
    {
      // The move keeps the item's id, so the new server id below is built from that same id.
      mMailbox.move(mOperationContext, item.getId(), item.getType(), dst.getItemId());
    }
    catch (RuntimeException e)
    {
      mMobileLogHelperFactory.create(mMailbox, mOperationContext).add("Unable to move item ").add(mSrcItemId)
        .add(" of ").addAccountName().err(e);
      new ItemMovedEvent(mSrcItemId, STATUS_FAILURE, Optional.<String>empty()).encode(writer, encoder);
      return;
    }
    // dst has no mount point here, since that case left above, so subItemId gives the plain id.
    // For example, item 257 is reported as "257".
    new ItemMovedEvent(mSrcItemId, STATUS_SUCCESS, Optional.of(dst.subItemId(item.getId()).toString())).encode(writer, encoder);
  }

  @Override
  public String toString()
  {
    return "MoveItemsAction { " + mSrcItemId + " -> " + mDstCollectionId + " }";
  }
}
