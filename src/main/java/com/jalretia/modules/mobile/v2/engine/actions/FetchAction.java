/*
 * Answers a Fetch for one item and writes exactly one response event under the id the device used.
 * A lookup that throws gives NotFound. The item's type then picks the reply: email and calendar
 * items carry data from ItemInformationExtractor, and any other type gets NotSupported. An
 * exception while extracting or encoding is logged and answered with FailedItemConversion.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationCalendarFetchResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationMailFetchResponse;
import com.jalretia.modules.mobile.v2.as.events.ItemOperationsFetchResponseEvents;
import com.jalretia.modules.mobile.v2.as.events.data.ItemOperationFetchEventData;
import com.jalretia.modules.mobile.v2.as.events.types.ItemOperationsResponseStatus;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.utils.ItemInformationExtractor;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelperFactory;

import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

/**
 * Answers an ItemOperations Fetch of an item: an email or appointment with its data, any other
 * kind or a missing item with its status alone.
 */
public class FetchAction implements Action
{
  /**
   * Passed as the type argument of getItemById. The item's real kind is read afterwards from the
   * returned item.
   */
  private static final byte ANY_TYPE = -1;

  private final ItemId                   mItemId;
  private final ItemInformationExtractor mItemInformationExtractor;
  private final Mailbox                  mMailbox;
  private final OperationContext         mOperationContext;
  private final MobileLogHelperFactory   mMobileLogHelperFactory;

  public FetchAction(ItemId itemId, ItemInformationExtractor itemInformationExtractor, Mailbox mailbox,
                     OperationContext operationContext, MobileLogHelperFactory mobileLogHelperFactory)
  {
    mItemId = itemId;
    mItemInformationExtractor = itemInformationExtractor;
    mMailbox = mailbox;
    mOperationContext = operationContext;
    mMobileLogHelperFactory = mobileLogHelperFactory;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    // Keeps the device's form, "12-300" for a mount-point item, so the response echoes that id
    // even though the lookup uses only 300.
    String serverId = mItemId.toString();
    Item item;
    try
    {
      // Only the item part of the id is used, in this mailbox. Any RuntimeException from the
      // lookup is treated as a missing item.
      item = mMailbox.getItemById(mOperationContext, mItemId.getItemId(), ANY_TYPE);
    }
    catch (RuntimeException e)
    {
      new ItemOperationsFetchResponseEvents(new ItemOperationFetchEventData(ItemOperationsResponseStatus.NotFound, serverId))
        .encode(writer, encoder);
      return;
    }
    try
    {
      // Each branch writes its own event type, and only the email and calendar branches call the
      // extractor.
      switch (ItemInformationExtractor.itemType(item))
      {
        case Email:
          // Email data needs the mailbox and server id as well as the message itself.
          new ItemOperationMailFetchResponse(serverId, ItemOperationsResponseStatus.Success,
            Optional.of(mItemInformationExtractor.getEmailData(mMailbox, serverId, item.toMessage()))).encode(writer, encoder);
          break;
        case Calendar:
          new ItemOperationCalendarFetchResponseEvent(serverId, ItemOperationsResponseStatus.Success,
            Optional.of(mItemInformationExtractor.getCalendarData(item.toCalendarItem()))).encode(writer, encoder);
          break;
        default:
          new ItemOperationsFetchResponseEvents(new ItemOperationFetchEventData(ItemOperationsResponseStatus.NotSupported, serverId))
            .encode(writer, encoder);
      }
    }
    catch (Exception e)
    {
      // Catches any Exception from extraction or encoding, logs it with the account name and
      // answers with a status instead of failing the whole request.
      mMobileLogHelperFactory.create(mMailbox, mOperationContext).add("Unable to fetch item ").add(serverId).add(" of ")
        .addAccountName().err(e);
      new ItemOperationsFetchResponseEvents(new ItemOperationFetchEventData(ItemOperationsResponseStatus.FailedItemConversion, serverId))
        .encode(writer, encoder);
    }
  }

  @Override
  public String toString()
  {
    return "FetchAction { " + mItemId + " }";
  }
}
