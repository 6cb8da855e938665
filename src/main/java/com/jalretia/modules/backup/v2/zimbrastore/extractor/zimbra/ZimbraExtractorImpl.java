/*
 * Connects one account's mail store to the backup extractor interface. It builds per-item metadata
 * states and content accessors, account and global containers, and the change-sequence checkpoint
 * used for incremental backups. The checkpoint that getSequenceMap stores as a decimal string is
 * parsed back to an int by visitAllItemsSince, iterateDeletedSince and canIterateDeletedItems. The
 * full visit reads every item row from the database iterator and loads each item from the mailbox.
 * The incremental visit groups changed rows into items with revisions before calling the
 * MetadataVisitor. Failures go to the ExceptionReceiver, whose answer decides whether a visit goes
 * on.
 */
package com.jalretia.modules.backup.v2.zimbrastore.extractor.zimbra;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.DatabaseAccessor;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MetadataStateImpl;
import com.jalretia.modules.backup.v2.MetadataVisitor;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.SequenceMap;
import com.jalretia.modules.backup.v2.StubContentAccessorFactory;
import com.jalretia.modules.backup.v2.zimbrastore.ZimbraContentAccessorFactory;
import com.jalretia.modules.backup.v2.zimbrastore.ZimbraStoreServerConfigurations;
import com.jalretia.modules.backup.v2.zimbrastore.extractor.BackupExtractor;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ItemInfoWithType;
import com.jalretia.utils.ExceptionReceiver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.FullItemInfo;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;

public class ZimbraExtractorImpl implements BackupExtractor
{
  private final MailboxManager mMailboxManager;
  private final Provisioning mProvisioning;
  private final DatabaseAccessor mDatabaseAccessor;
  private final ZimbraMetadataExtractorFactory mZimbraAccountMetadataExtractor;
  private final ZimbraStoreServerConfigurations mZimbraStoreServerConfigurations;

  /**
   * Type codes filtered out of both visits: visitItems checks each row against this set, and
   * visitSinceSequence hands it to the database iterator. Filled once in the constructor and never
   * changed afterwards.
   */
  private final Set<Byte> mIgnoreTypes;

  @Inject
  public ZimbraExtractorImpl(MailboxManager mailboxManager,
                             Provisioning provisioning,
                             DatabaseAccessor databaseAccessor,
                             ZimbraMetadataExtractorFactory zimbraAccountMetadataExtractor,
                             ZimbraStoreServerConfigurations zimbraStoreServerConfigurations
  )
  {
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mDatabaseAccessor = databaseAccessor;
    mZimbraAccountMetadataExtractor = zimbraAccountMetadataExtractor;
    mZimbraStoreServerConfigurations = zimbraStoreServerConfigurations;

    // item types skipped while visiting
    mIgnoreTypes = new HashSet<>();
    mIgnoreTypes.add((byte) 10);
    mIgnoreTypes.add((byte) 12);
  }

  /**
   * Dispatches on the kind of id through a BackupItemInterpreter. Only Zimbra ids read the
   * mailbox; drive, chat and account ids each get a new MetadataStateImpl over an empty
   * ContainerImpl.
   */
  @Override
  public MetadataState createItemState(final Account account, final BackupItemId itemId,
                                       final ExceptionReceiver exceptionReceiver)
  {
    return itemId.interpret(new BackupItemInterpreter<MetadataState>()
    {
      @Override
      public MetadataState interpret(BackupZimbraItemId zimbraItemId)
      {
        Mailbox mbox = mMailboxManager.getMailboxByAccountId(account.getId());

        // One operation context per call is shared by the item lookup and the revision lookup,
        // both made with the same -1 type argument.
        OperationContext operationContext = mbox.newOperationContext();
        Item mailItem = mbox.getItemById(operationContext, zimbraItemId.getMailboxId(), (byte) -1);
        List<Item> revisions = mbox.getAllRevisions(operationContext, zimbraItemId.getMailboxId(), (byte) -1);

        final ZimbraItemFullMetadataExtractor metadataExtractor =
            new ZimbraItemFullMetadataExtractor(mailItem, revisions);
        return metadataExtractor.getMetadataState(exceptionReceiver);}

      @Override
      public MetadataState interpret(BackupDriveItemId driveItemId) {
        return new MetadataStateImpl(new ContainerImpl());
      }

      @Override
      public MetadataState interpret(BackupChatItemId chatItemId)
      {
        return new MetadataStateImpl(new ContainerImpl());
      }

      @Override
      public MetadataState interpret(BackupAccountItemId backupAccountItemId) {
        return new MetadataStateImpl(new ContainerImpl());
      }
    });
  }

  /**
   * Mirrors createItemState, but returns content accessors. Non-Zimbra ids all get the shared stub
   * singleton rather than a new instance.
   */
  @Override
  public ContentAccessorFactory contentAccessorFor(final Account account, final BackupItemId itemId, final ExceptionReceiver exceptionReceiver) {
    return itemId.interpret(new BackupItemInterpreter<ContentAccessorFactory>() {
      @Override
      public ContentAccessorFactory interpret(BackupZimbraItemId zimbraItemId) {
        Mailbox mbox = mMailboxManager.getMailboxByAccountId(account.getId());

        OperationContext operationContext = mbox.newOperationContext();
        Item mailItem = mbox.getItemById(operationContext, zimbraItemId.getMailboxId(), (byte) -1);
        List<Item> revisions = mbox.getAllRevisions(operationContext, zimbraItemId.getMailboxId(), (byte) -1);

        return new ZimbraContentAccessorFactory(mailItem, revisions);}

      @Override
      public ContentAccessorFactory interpret(BackupDriveItemId driveItemId) {
        return StubContentAccessorFactory.sStubContentAccessorFactory;
      }

      @Override
      public ContentAccessorFactory interpret(BackupChatItemId chatItemId) {
        return StubContentAccessorFactory.sStubContentAccessorFactory;
      }

      @Override
      public ContentAccessorFactory interpret(BackupAccountItemId backupAccountItemId) {
        return StubContentAccessorFactory.sStubContentAccessorFactory;
      }
    });
  }

  /**
   * Delegates to the factory's account extractor. SQLException is thrown to the caller instead of
   * being passed to the receiver.
   */
  @Override
  public MetadataState createAccountState(Account account, ExceptionReceiver exceptionReceiver)
      throws SQLException
  {
    ZimbraAccountMetadataExtractor extractor = mZimbraAccountMetadataExtractor.makeMetadataExtractor(account);
    return extractor.addInfoToState(exceptionReceiver);
  }

  /**
   * Builds the container from the server configurations using only the domain and class-of-service
   * id lists.
   */
  @Override
  public Container createGlobalContainer(List<String> domains, List<String> cosIdList, ExceptionReceiver exceptionReceiver)
  {
    return mZimbraStoreServerConfigurations.buildContainer(domains, cosIdList);
  }

  /**
   * Full visit of the account's items; inDumpster selects dumpster items instead of live ones.
   */
  @Override
  public void visitAllItems(final Account account, final MetadataVisitor metadataVisitor,
                            final ExceptionReceiver exceptionReceiver, boolean inDumpster)
  {
    visitItems(
        metadataVisitor,
        exceptionReceiver,
        new ZimbraId(account.getId()),
        inDumpster
    );
  }

  @Override
  public void visitAllItemsSince(final Account account, SequenceMap sequence, final MetadataVisitor metadataVisitor,
                            final ExceptionReceiver exceptionReceiver)
  {
    // Integer.parseInt runs here, before visitSinceSequence enters its try block. A checkpoint
    // that is not an integer string therefore throws NumberFormatException straight to the caller.
    visitSinceSequence(
        metadataVisitor,
        exceptionReceiver,
        account,
        Integer.parseInt(sequence.getSequenceFor(BackupExtractor.SequenceType.Zimbra))
    );
  }

  /**
   * Starts sync tracking on the mailbox, then records its last change id as a decimal string. For
   * example, a last change id of 1500 is stored as "1500" and parsed back by the incremental
   * methods. The map is immutable and holds only the Zimbra key.
   */
  @Override
  public Map<BackupExtractor.SequenceType, String> getSequenceMap(Account account,
                                                                  ExceptionReceiver exceptionReceiver)
  {
    Mailbox mbox = mMailboxManager.getMailboxByAccount(account);
    mbox.beginTrackingSync();
    return Collections.singletonMap(SequenceType.Zimbra, String.valueOf(mbox.getLastChangeID()));
  }

  @Override
  public Iterator<BackupItemId> iterateDeletedSince(Account account, SequenceMap sequence, ExceptionReceiver exceptionReceiver)
  {
    // Mailbox tombstones since the checkpoint become item ids under this account. The list is
    // sized up front and returned as an iterator over that list.
    Mailbox mbox = mMailboxManager.getMailboxByAccount(account);
    List<Integer> deletedIds = mbox.listTombstones(Integer.parseInt(sequence.getSequenceFor(BackupExtractor.SequenceType.Zimbra)));
    List<BackupItemId> backupZimbraItemIds = new ArrayList<>(deletedIds.size());
    ZimbraId accountId = new ZimbraId(account.getId());
    for (int id : deletedIds) {
      backupZimbraItemIds.add(new BackupZimbraItemId(accountId, id));
    }

    return backupZimbraItemIds.iterator();
  }

  @Override
  public boolean canIterateDeletedItems(Account account, SequenceMap sequence,
                                        ExceptionReceiver exceptionReceiver)
  {
    // Asks the mailbox whether its tombstones are still valid for the stored checkpoint.
    Mailbox mbox = mMailboxManager.getMailboxByAccount(account);
    return mbox.isTombstoneValid(
        Integer.parseInt(
            sequence.getSequenceFor(
                BackupExtractor.SequenceType.Zimbra
            )
        )
    );
  }

  /**
   * Incremental visit over rows changed or created after the given sequence. Consecutive rows with
   * the same item id are folded into one item plus a list of revision rows. A single ReadInfo
   * instance is shared by every visit call.
   */
  private void visitSinceSequence(final MetadataVisitor metadataVisitor,
                                  final ExceptionReceiver exceptionReceiver,
                                  Account account,
                                  int sequence)
  {
    ReadInfo readInfo = new ReadInfo() {};
    ZimbraId accountId = new ZimbraId(account.getId());

    try {
      Mailbox mbox = mMailboxManager.getMailboxByAccount(account);
      Iterator<FullItemInfo> it = mDatabaseAccessor.createModifiedAndNewFullItemIterator(mbox, sequence, 200, mIgnoreTypes);

      // next holds one row read ahead by the inner loop. The outer loop runs while such a held row
      // exists or the iterator has more rows, and until the receiver asks to stop.
      boolean continue_visit = true;
      FullItemInfo next = null;
      while ((next != null || it.hasNext()) && continue_visit) {
        List<FullItemInfo> revisions = Collections.emptyList();
        FullItemInfo itemInfo;
        if (next != null){
          itemInfo = next;
          next = null;
        } else {
          itemInfo = it.next();
        }

        // consecutive rows with the same item id are revisions of that item
        while (it.hasNext()) {
          next = it.next();
          if (next.itemId != itemInfo.itemId) {
            break;
          } else {
            // The shared empty list is immutable, so a real list is created only when the first
            // revision row appears.
            if (revisions.isEmpty()) revisions = new ArrayList<>();
            revisions.add(next);
            next = null;
          }
        }

        try {

          ZELog.backup.trace("visiting account id " + accountId + " item id  " + itemInfo.getItemId());

          Metadata metadata = mZimbraAccountMetadataExtractor.makeMetadataExtractor(itemInfo, revisions, accountId)
              .getMetadata(exceptionReceiver);

          ContentAccessorFactory contentAccessorFactory;
          // Content is loaded only for rows that have both a blob digest and a locator. The live
          // item and its revisions are then re-read from the mailbox.
          if (itemInfo.blobDigest != null && itemInfo.locator != null) {
            try {
              OperationContext operationContext = mbox.newOperationContext();
              Item item = mbox.getItemById(operationContext, itemInfo.getItemId(), (byte) -1);
              contentAccessorFactory = new ZimbraContentAccessorFactory(
                  item,
                  mbox.getAllRevisions(operationContext, itemInfo.getItemId(), (byte) -1)
              );
            } catch (NoSuchItemException e) {
              // If the item was removed after the row was read, it is skipped without a visit and
              // without reporting to the receiver.
              continue;
            }
          } else {
            // Rows without blob data get a new stub factory instead of the shared singleton.
            contentAccessorFactory = new StubContentAccessorFactory();
          }

          metadataVisitor.visit(metadata, contentAccessorFactory, readInfo);
        } catch (Throwable e) {
          // Any Throwable from one item is reported here, and the receiver's answer decides
          // whether the loop goes on.
          continue_visit = exceptionReceiver.continueAfterException(e);
        }
      }
    } catch (ZimbraException e) {
      // Reached when the mailbox lookup, iterator creation, or row reads outside the per-item try
      // throw. The visit ends here whatever the receiver returns.
      exceptionReceiver.continueAfterException(e);
    }
  }

  private void visitItems(MetadataVisitor metadataVisitor,
                          ExceptionReceiver exceptionReceiver,
                          ZimbraId accountId, boolean inDumpster)
  {
    Iterator<ItemInfoWithType> iterator;
    Mailbox mbox;
    boolean continue_visit;
    ReadInfo readInfo = new ReadInfo() {};
    // Setup failures are reported and end the visit before any item is read.
    try {
      mbox = mMailboxManager.getMailboxByAccountId(accountId.toString());
      iterator = mDatabaseAccessor.createAllItemIteratorWithTypes(mbox, 200, inDumpster);

      continue_visit = true;
    } catch (ZimbraException e) {
      exceptionReceiver.continueAfterException(e);
      return;
    }

    // Exceptions from hasNext or next are outside the per-item try, so they propagate to the
    // caller.
    while (iterator.hasNext() && continue_visit) {
      ItemInfoWithType itemInfo = iterator.next();
      try {
        // Negative item ids and ignored types are skipped silently without calling the visitor.
        if (itemInfo.itemId >= 0 && !mIgnoreTypes.contains(itemInfo.type)) {
          Item mailItem;
          OperationContext operationContext;
          // Dumpster items are read through an admin context and the dumpster lookup. That same
          // context and the inDumpster flag are then reused for the revision query.
          if (inDumpster) {
            operationContext = mbox.newZimbraAdminContext();
            mailItem = mbox.getItemByIdFromDumpster(operationContext, itemInfo.itemId, itemInfo.type);
          } else {
            operationContext = mbox.newOperationContext();
            mailItem = mbox.getItemById(operationContext, itemInfo.itemId, itemInfo.type);
          }

          List<Item> revisions = mbox.getAllRevisions(operationContext,
              itemInfo.itemId,
              itemInfo.type,
              inDumpster
          );

          Metadata metadata = mZimbraAccountMetadataExtractor.makeMetadataExtractor(mailItem, revisions)
                                                                  .getMetadata(exceptionReceiver);
          // The item and revisions used for the metadata also back the content accessor.
          metadataVisitor.visit(metadata, new ZimbraContentAccessorFactory(mailItem, revisions), readInfo);
        }
      } catch (Throwable e) {
        // A failure on one item is reported; the loop stops only if the receiver returns false.
        continue_visit = exceptionReceiver.continueAfterException(e);
      }
    }
  }

}
