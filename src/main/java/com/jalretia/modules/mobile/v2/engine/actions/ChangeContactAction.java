/*
 * Applies a client's change to an existing contact. It loads the contact by id, passes the
 * incoming data through ContactDataFixer, merges the result with the stored contact and its
 * attachments via MergeContactData, then updates tags and writes the merged contact back. After a
 * successful write the contact is read again, so the sync state records the contact's new modified
 * sequence and date. A missing contact is only logged and no response is written. A mailbox
 * failure during the update writes a ServerError change response typed as Contacts.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.ItemType;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.ChangeResponseEvent;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MergeContactData;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.modules.mobile.v2.engine.actions.utils.UpsertTagsAction;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.modules.mobile.v2.engine.utils.ContactDataFixer;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Contact;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedContact;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;

public class ChangeContactAction implements Action
{

  private final MergeContactData mMergeContactData;
  private final MobileLogHelperFactory mMobileLogHelperFactory;
  private final Mailbox mMailbox;
  private final SyncStateWritable mSyncState;
  private final ItemId mItemId;
  private final ContactCommandData mContactCommandData;
  private final OperationContext mOperationContext;
  private final ContactDataFixer mContactDataFixer;
  private final UpsertTagsAction mUpsertTagsAction;

  @Inject
  public ChangeContactAction(
    ContactDataFixer contactDataFixer,
    MergeContactData mergeContactData,
    MobileLogHelperFactory mobileLogHelperFactory,
    UpsertTagsAction upsertTagsAction,
    @Assisted Mailbox mailbox,
    @Assisted SyncStateWritable syncState,
    @Assisted ItemId itemId,
    @Assisted ContactCommandData contactCommandData,
    @Assisted OperationContext operationContext
  )
  {
    mContactDataFixer = contactDataFixer;
    mMergeContactData = mergeContactData;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mMailbox = mailbox;
    mSyncState = syncState;
    mItemId = itemId;
    mContactCommandData = contactCommandData;
    mOperationContext = operationContext;
    mUpsertTagsAction = upsertTagsAction;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }

  @Override
  public void execute(AsWriter writer , Encoder encoder) throws Exception
  {
    // One helper bound to this mailbox and context is reused for the info line and for either
    // error line below.
    final MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(
      mMailbox,
      mOperationContext
    );
    mobileLogHelper.add("Receiving changes on contact ")
                   .add(mItemId.toString())
                   .add(" for ")
                   .addAccountName()
                   .addFolderName(
                     " on address book ",
                     mSyncState.getFolderId()
                   )
                   .info();

    Contact currentContact;
    try
    {
      currentContact = mMailbox.getContactById(
        mOperationContext,
        mItemId.getItemId()
      );
    }
    catch( NoSuchItemException ex )
    {
      mobileLogHelper.add(
        "Unable to find contact ")
                     .add(mItemId.toString())
                     .add(
                       " for ")
                     .addAccountName()
                     .addFolderName(
                       " on address book ", mSyncState.getFolderId()
                     )
                     .err(
                       ex
                     );
      // Returning here writes nothing to the writer, so the client gets no change response for
      // this item and the sync state is left as it was.
      return;
    }

    // Starts empty and is handed to the fixer, then passed to the merge as the new attachment list
    // next to the contact's stored attachments from getAttachments().
    final List<Contact.ContactAttachment> attachmentList = new ArrayList<>();
    ContactCommandData fixedContactCommandData = mContactDataFixer.fixContactData(
      mContactCommandData,
      attachmentList
    );
    // Builds the ParsedContact that replaces the stored one from the current contact, the fixed
    // command data, both attachment lists and the sync state's supported value.
    ParsedContact parsedContact = mMergeContactData.mergeData(
      currentContact,
      fixedContactCommandData,
      currentContact.getAttachments(),
      attachmentList,
      mSyncState.getSupported()
    );

    try
    {
      // Categories come from the original command data, not the fixed copy. Tags are upserted
      // before the contact body is modified, and both writes use a fresh operation context from
      // the mailbox instead of mOperationContext.
      mUpsertTagsAction.upsertTags(
        mContactCommandData.getCategories(),
        currentContact,
        mMailbox,
        mMailbox.newOperationContext()
      );

      mMailbox.modifyContact(
        mMailbox.newOperationContext(),
        mItemId.getItemId(),
        parsedContact
      );

      // Read again after the write because the object fetched earlier still carries the old
      // modified sequence and date, which addItem would otherwise store.
      currentContact = mMailbox.getContactById(
        mOperationContext,
        mItemId.getItemId()
      );

      mSyncState.addItem(
        mItemId,
        currentContact.getModifiedSequence(),
        currentContact.getDate()
      );
    }
    catch( final ZimbraException e )
    {
      // Any mailbox failure in the update steps is logged and answered with ServerError. The sync
      // state is not advanced.
      mobileLogHelper.add(
        "Unable to modify contact ")
                     .add(mItemId.toString()).add(" for ")
                     .addAccountName()
                     .addFolderName(
                       " on address book ", mSyncState.getFolderId()
                     )
                     .err(e);
      // Only this failure branch writes a response; on success nothing is written here.
      new ChangeResponseEvent(
        mItemId.toString(),
        Optional.of(ItemType.Contacts),
        SyncStatus.ServerError
      ).encode(writer, encoder);
    }
  }


}
