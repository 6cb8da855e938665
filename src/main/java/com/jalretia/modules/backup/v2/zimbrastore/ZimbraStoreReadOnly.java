/*
 * Serves backup metadata straight from the live mail server's provisioning and mailboxes, as a
 * read-only backup store. Most visit methods resolve an account through Provisioning, ask the
 * BackupExtractorAggregator for metadata or content accessors, and pass them to the caller's
 * MetadataVisitor with an empty ReadInfo. Failures mostly go to the caller's ExceptionReceiver
 * instead of being thrown. Server configuration is built on demand as one snapshot stamped by the
 * injected Clock. The DateSelector argument is never consulted, and the locking, VFS, root, info
 * and digest methods are stubs or throw.
 */
package com.jalretia.modules.backup.v2.zimbrastore;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToRetrieveAccountFromIdError;
import com.jalretia.lib.Error.ZimbraItemNotFoundException;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.filters.FilterPassAll;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.operations.SingleExceptionReceiver;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupContainerId;
import com.jalretia.modules.backup.v2.BackupContainerType;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupLock;
import com.jalretia.modules.backup.v2.BackupLockStub;
import com.jalretia.modules.backup.v2.BackupStoreReadOnly;
import com.jalretia.modules.backup.v2.CheckType;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.EmptyExceptionReceiver;
import com.jalretia.modules.backup.v2.FilteredMetadataVisitor;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataImpl;
import com.jalretia.modules.backup.v2.MetadataVisitor;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.SequenceMap;
import com.jalretia.modules.backup.v2.StoreInfo;
import com.jalretia.modules.backup.v2.StubContentAccessorFactory;
import com.jalretia.modules.backup.v2.zimbrastore.extractor.BackupExtractorAggregator;
import com.jalretia.modules.core.CountAccountFromLdap;
import com.jalretia.modules.drive.exceptions.NoSuchDriveItem;
import com.jalretia.utils.ExceptionReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.openzal.zal.Account;
import org.openzal.zal.Item;
import org.openzal.zal.MailboxBlob;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchBlobException;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

public class ZimbraStoreReadOnly implements BackupStoreReadOnly {

   private final Provisioning                   mProvisioning;
   private final BackupExtractorAggregator      mBackupExtractor;
   /**
    * Used only to timestamp the single server-configuration snapshot in
    * readAllServerConfigurations.
    */
   private final Clock                          mClock;
   private final CountAccountFromLdap           mCountAccountFromLdap;
   /**
    * Fixed store name returned by getName.
    */
   private final static String                  STORE_NAME = "zimbra";

   public ZimbraStoreReadOnly(
      Provisioning provisioning,
      BackupExtractorAggregator backupExtractor,
      CountAccountFromLdap countAccountFromLdap
   )
   {
      // Fills in the system clock, ActualClock.sInstance, for callers that don't supply one.
      this(provisioning, backupExtractor, countAccountFromLdap, ActualClock.sInstance);
   }

   @Inject
   public ZimbraStoreReadOnly(
      Provisioning provisioning,
      BackupExtractorAggregator backupExtractor,
      CountAccountFromLdap countAccountFromLdap,
      Clock clock
   )
   {
      mProvisioning = provisioning;
      mBackupExtractor = backupExtractor;
      mCountAccountFromLdap = countAccountFromLdap;
      mClock = clock;
   }

   @Override
   public void visitAccountById(
      final MetadataVisitor visitor, final ExceptionReceiver exceptionReceiver, DateSelector dateSelector,
      final ZimbraId accountId
   )
   {
      // An AtomicBoolean gives the anonymous visitor a mutable flag it can set, since captured
      // locals must be effectively final.
      final AtomicBoolean found = new AtomicBoolean(false);
      try {
         final Account account = mProvisioning.getAccountById(accountId.getId());
         // A null lookup is reported as UnableToRetrieveAccountFromIdError and nothing is visited;
         // the log context has not been started yet, so there is nothing to end.
         if (account == null) {
            exceptionReceiver.continueAfterException(new UnableToRetrieveAccountFromIdError(accountId.getId()));
            return;
         }
         // Tags log lines with this account until the finally block calls end, so the context
         // cannot outlive this call even when visiting throws.
         CurrentZeLogContext.begin().setAccount(account).freeze();
         try {
            final SimpleVisitor<Account> zimbraVisitor = new SimpleVisitor<Account>()
            {
               @Override
               public void visit(Account entry)
               {
                  // Non-local accounts are skipped and leave found false, so they end up reported
                  // as NoSuchAccountException below.
                  if (!entry.isLocalAccount()) {
                     return;
                  }
                  found.set(true);
                  try {
                     // Metadata is built from the outer account fetched by getAccountById, not
                     // from the visited entry; both come from the same id.
                     visitor.visit(
                        mBackupExtractor.getAccountMetadata(account, exceptionReceiver),
                        new StubContentAccessorFactory(),
                        new ReadInfo()
                        {
                        }
                     );
                  } catch (Exception e) {
                     // found is already true here, so an extraction or visitor failure is reported
                     // once and not also as not-found.
                     exceptionReceiver.continueAfterException(e);
                  }
               }
            };
            // The visitor above runs for each account this lookup yields; if it yields none, or
            // only non-local ones, found stays false.
            mProvisioning.visitAccountByIdNoDefaults(zimbraVisitor, accountId);
            if (!found.get()) {
               exceptionReceiver.continueAfterException(new NoSuchAccountException(accountId.getId()));
            }
         }
         finally {
            CurrentZeLogContext.end();
         }
      }
      catch (Exception e) {
         exceptionReceiver.continueAfterException(e);
      }
   }

   @Override
   public void visitAccountByIdIgnoreNotFound(
      final MetadataVisitor visitor,
      final ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      final ZimbraId accountId
   )
   {
      // A one-element array plays the same mutable-flag role as the AtomicBoolean in
      // visitAccountById.
      final boolean[] found = { false };
      try {
         final SimpleVisitor<Account> zimbraVisitor = new SimpleVisitor<Account>()
         {
            @Override
            public void visit(final Account account)
            {
               // Non-local accounts leave found false, so the caller still gets the empty
               // placeholder instead of an error.
               if (!account.isLocalAccount()) {
                  return;
               }
               try {
                  // The flag is set before extraction, so a failure while building metadata is
                  // reported but does not also produce a placeholder visit.
                  found[0] = true;
                  visitor.visit(
                     mBackupExtractor.getAccountMetadata(account, exceptionReceiver),
                     new StubContentAccessorFactory(),
                     new ReadInfo()
                     {
                     }
                  );
               } catch (Exception e) {
                  exceptionReceiver.continueAfterException(e);
               }
            }
         };

         mProvisioning.visitAccountByIdNoDefaults(zimbraVisitor, accountId);
         if (!found[0]) {
            // account not found locally: visit an empty placeholder instead
            visitor.visit(
               new MetadataImpl(new BackupAccountItemId(accountId)),
               new StubContentAccessorFactory(),
               new ReadInfo()
               {
               }
            );
         }
      } catch (Exception e) {
         exceptionReceiver.continueAfterException(e);
      }
   }

   @Override
   public void visitAccounts(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<Metadata> metadataFilter
   )
   {
      // One empty ReadInfo is shared by every account visit.
      ReadInfo readInfo = new ReadInfo()
      {
      };
      // Bundles the caller's visitor, receiver, extractor, read info and metadata filter into the
      // per-account callback.
      AllAccountsMetadataVisitor visitorEntry = new AllAccountsMetadataVisitor(
         visitor,
         exceptionReceiver,
         mBackupExtractor,
         readInfo,
         metadataFilter
      );

      try {
         // FilterPassAll hands every local account to visitorEntry; only ZimbraException is caught
         // here, other runtime exceptions propagate.
         mProvisioning.visitAllLocalAccountsSlow(visitorEntry, new FilterPassAll<Account>());
      } catch (ZimbraException e) {
         exceptionReceiver.continueAfterException(e);
      }
   }

   @Override
   public void visitItemById(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      BackupItemId itemId
   )
   {
      try {
         Account account = mProvisioning.getAccountById(itemId.getAccountId().toString());
         // Collects extractor errors so the first one can be rethrown and mapped by the catch
         // clauses below.
         ExceptionReceiver singleExceptionReceiver = new SingleExceptionReceiver();

         ReadInfo readInfo = new ReadInfo()
         {
         };
         // The visitor is called before collected errors are checked, so it may receive partial
         // metadata and the error is still reported afterwards.
         visitor.visit(
            mBackupExtractor.getItemMetadata(account, itemId, singleExceptionReceiver),
            mBackupExtractor.contentAccessorFor(account, itemId, singleExceptionReceiver),
            readInfo
         );

         // Rethrowing the first collected error lets a missing item reach the not-found branch;
         // for example a NoSuchItemException from getItemMetadata becomes
         // ZimbraItemNotFoundException.
         if (!singleExceptionReceiver.getExceptionList().isEmpty()) {
            throw singleExceptionReceiver.getExceptionList().iterator().next();
         }
      } catch (NoSuchItemException | NoSuchDriveItem e) {
         // The new exception carries the cause of the caught exception, not the caught exception
         // itself.
         exceptionReceiver.continueAfterException(new ZimbraItemNotFoundException(itemId).initCause(e.getCause()));
      } catch (Throwable e) {
         // Throwable is caught, so Errors are also passed to the receiver instead of propagating.
         exceptionReceiver.continueAfterException(e);
      }
   }

   /**
    * Gathers the blob of each revision; a revision whose blob is missing is logged and skipped, so
    * three revisions with one missing blob give two entries.
    */
   private Collection<MailboxBlob> buildRevisionBlobs(
      List<Item> revisions
   )
   {
      Collection<MailboxBlob> revisionBlobs;
      if (revisions.isEmpty()) {
         // Empty input returns the shared immutable empty list, so callers must not add to the
         // result.
         revisionBlobs = Collections.emptyList();
      } else {
         revisionBlobs = new ArrayList<>(revisions.size());
         for (Item revision : revisions) {
            try {
               revisionBlobs.add(revision.getBlob());
            } catch (NoSuchBlobException e) {
               // A missing blob is only logged, never rethrown.
               ZELog.backup.err(ZEUtils.exceptionToString(e));
            }
         }
      }
      return revisionBlobs;
   }

   @Override
   public void visitItemByIdIgnoreNotFound(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      BackupItemId itemId
   )
   {
      // Both variables are assigned in the try and again in the catch, so they are always set
      // before the visit.
      Metadata metadata;
      ContentAccessorFactory contentAccessorFactory;
      ReadInfo readInfo = new ReadInfo()
      {
      };

      try {
         ExceptionReceiver singleExceptionReceiver = new SingleExceptionReceiver();
         Account account = mProvisioning.getAccountById(itemId.getAccountId().toString());
         metadata = mBackupExtractor.getItemMetadata(account, itemId, singleExceptionReceiver);
         contentAccessorFactory = mBackupExtractor.contentAccessorFor(account, itemId, singleExceptionReceiver);

         // Any collected error, even one that left metadata usable, sends control to the fallback
         // below.
         if (!singleExceptionReceiver.getExceptionList().isEmpty()) {
            throw singleExceptionReceiver.getExceptionList().iterator().next();
         }
      } catch (Throwable e) {
         // any failure falls back to empty metadata and a stub content accessor
         metadata = new MetadataImpl(itemId);
         contentAccessorFactory = new StubContentAccessorFactory();
      }

      // The visitor is called exactly once, with either real data or the placeholder; only
      // failures of this call reach the caller's receiver.
      try {
         visitor.visit(metadata, contentAccessorFactory, readInfo);
      } catch (Throwable e) {
         exceptionReceiver.continueAfterException(e);
      }
   }

   @Override
   public void visitItemsSkipDeleted(
      MetadataVisitor visitor, ExceptionReceiver exceptionReceiver, DateSelector dateSelector,
      Filter<Metadata> metadataFilter, ZimbraId accountId
   )
   {
      // Same as visitItems: false keeps the dumpster out.
      visitItems(visitor, exceptionReceiver, dateSelector, metadataFilter, accountId, false);
   }

   @Override
   public void visitDumpsterItems(
      MetadataVisitor visitor, ExceptionReceiver exceptionReceiver, DateSelector dateSelector,
      Filter<Metadata> metadataFilter, ZimbraId accountId
   )
   {
      // true makes the extractor walk the account's dumpster instead of its live items.
      visitItems(visitor, exceptionReceiver, dateSelector, metadataFilter, accountId, true);
   }

   @Override
   public void visitItems(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<Metadata> metadataFilter,
      ZimbraId accountId
   )
   {
      visitItems(visitor, exceptionReceiver, dateSelector, metadataFilter, accountId, false);
   }

   /**
    * Shared by the three public item visits; the filter is applied by wrapping the visitor in
    * FilteredMetadataVisitor before the extractor walks the account.
    */
   protected void visitItems(
      MetadataVisitor visitor,
      ExceptionReceiver exceptionReceiver,
      DateSelector dateSelector,
      Filter<Metadata> metadataFilter,
      ZimbraId accountId,
      boolean inDumpster
   )
   {
      // No try or null check here, so lookup and extraction exceptions propagate to the caller
      // unless the extractor sends them to the receiver.
      Account account = mProvisioning.getAccountById(accountId.toString());
      mBackupExtractor.visitAll(
         account,
         new FilteredMetadataVisitor(metadataFilter, visitor),
         exceptionReceiver,
         inDumpster
      );
   }

   @Override
   public void visitModifiedItems(MetadataVisitor visitor, ExceptionReceiver exceptionReceiver, DateSelector dateSelector, FilterPassAll<Metadata> metadataFilter, ZimbraId accountId, SequenceMap sequence)
   {
      Account account = mProvisioning.getAccountById(accountId.toString());
      // Walks only items the extractor finds changed after the given SequenceMap, through the same
      // filtered wrapper as visitItems.
      mBackupExtractor.visitSince(
         account, sequence, new FilteredMetadataVisitor(
            metadataFilter,
            visitor
         ),
         exceptionReceiver
      );
   }

   @Override
   public Future<List<String>, VfsError> getServerConfigurationsList(
      long clock
   )
   {
      // Always an already-successful future with an empty list, whatever clock value is passed.
      return (
         new VfsPromise<List<String>>()
      ).setSuccess(Collections.<String>emptyList());
   }

   /**
    * No-op: never throws OperationBlockingError.
    */
   @Override
   public void check(
      @Nonnull CheckType... checkType
   )
      throws OperationBlockingError
   {
   }

   @Override
   public Future<Container, VfsError> readContainer(BackupContainerId backupContainerId)
   {
      // Only SERVER_CONFIG containers are readable; any other type throws RuntimeException.
      if (backupContainerId.getBackupContainerType().equals(BackupContainerType.SERVER_CONFIG)) {
         Promise<Container, VfsError> promise =
            new VfsPromise<Container>();
         try {
            // Extraction errors are collected instead of thrown; the first one turns the result
            // into a failure even if a container was built.
            EmptyExceptionReceiver receiver = new EmptyExceptionReceiver();
            Container container =
               mBackupExtractor.getGlobalMetadata(receiver, Collections.emptyList(), Collections.emptyList());
            if (receiver.hasExceptions()) {
               return promise.setFailure(VfsError.wrapIfNeeded(receiver.getExceptionList().get(0)));
            } else {
               promise.setSuccess(container);
            }
         } catch (ZimbraException e) {
            // Only ZimbraException becomes a failed future; other runtime exceptions escape.
            promise.setFailure(VfsError.wrapIfNeeded(e));
         }
         return promise;
      }
      throw new RuntimeException("Unsupported method readContainer on ZimbraStoreReadOnly.");
   }

   @Override
   public Future<Iterator<Pair<Long, Container>>, VfsError> readAllServerConfigurations(ExceptionReceiver exceptionReceiver)
   {
      // Errors collected during extraction go to the caller's receiver and do not fail the future.
      return readAllServerConfigurations(exceptionReceiver, Collections.<String>emptyList(), Collections.<String>emptyList());
   }

   @Override
   public Future<Iterator<Pair<Long, Container>>, VfsError> readAllServerConfigurations(List<String> domains, List<String> cosIdList)
   {
      // A local receiver collects extraction errors so they can be checked once the snapshot is
      // built.
      EmptyExceptionReceiver receiver = new EmptyExceptionReceiver();
      final Promise<Iterator<Pair<Long, Container>>, VfsError> future =
         readAllServerConfigurations(receiver, domains, cosIdList);
      if (receiver.hasExceptions()) {
         // If any error was collected, setFailure is called with the first one, wrapped as
         // VfsError.
         return future.setFailure(VfsError.wrapIfNeeded(receiver.getExceptionList().get(0)));
      } else {
         return future;
      }
   }

   /**
    * Builds a one-element iterator that pairs mClock.now() with the global metadata for the given
    * domains and COS ids; a ZimbraException yields a failed future instead.
    */
   private Promise<Iterator<Pair<Long, Container>>, VfsError> readAllServerConfigurations(
      ExceptionReceiver exceptionReceiver,
      List<String> domains,
      List<String> cosIdList
   )
   {
      final Promise<Iterator<Pair<Long, Container>>, VfsError> future =
         new VfsPromise<Iterator<Pair<Long, Container>>>();
      try {
         return future.setSuccess(
            Collections.singletonList(
               new Pair<Long, Container>(
                  mClock.now(),
                  mBackupExtractor.getGlobalMetadata(exceptionReceiver, domains, cosIdList)
               )
            ).iterator()
         );
      } catch (ZimbraException e) {
         return future.setFailure(VfsError.wrapIfNeeded(e));
      }
   }

   @Override
   public boolean canIterateDeletedItems(ZimbraId accountId, SequenceMap sequence, ExceptionReceiver exceptionReceiver)
   {
      Account account = mProvisioning.assertAccountById(accountId.toString());
      // Whether deleted items since the sequence can be listed is decided by the extractor for
      // that account.
      return mBackupExtractor.canIterateDeletedItems(account, sequence, exceptionReceiver);
   }

   @Override
   public Iterator<BackupItemId> iterateDeletedItemsSince(
      ZimbraId accountId,
      SequenceMap sequence,
      ExceptionReceiver exceptionReceiver
   )
   {
      // Lists ids the extractor reports as deleted after the given sequence for the asserted
      // account.
      return mBackupExtractor.itemsDeletedSince(
         mProvisioning.assertAccountById(accountId.getId()),
         sequence,
         exceptionReceiver
      );
   }

   @Override
   public boolean canReadAccountScanStatistics()
   {
      // No account-scan statistics come from the live store.
      return false;
   }

   @Override
   public boolean canReadStatistics()
   {
      return false;
   }

   @Override
   public boolean canReadServerConfigurations()
   {
      // true matches readAllServerConfigurations, which builds a snapshot on demand.
      return true;
   }

   @Override
   public String getName()
   {
      return STORE_NAME;
   }

   @Override
   public ZxVFS getBlobsVFS()
   {
      // The live store has no blob VFS; callers must not call this.
      throw new UnsupportedOperationException();
   }

   @Override
   public Directory getRoot()
   {
      throw new RuntimeException("Unsupported method getRoot on ZimbraStoreReadOnly.");
   }

   @Override
   public StoreInfo getInfo()
   {
      throw new RuntimeException("Unsupported method getInfo on ZimbraStoreReadOnly");
   }

   @Override
   public boolean isLocked(BackupItemId zimbraItemId)
   {
      // Reports every item as locked, and the lock methods below hand out stubs, so no real
      // locking happens here.
      return true;
   }

   @Override
   public BackupLock lock(BackupItemId zimbraItemId)
   {
      return new BackupLockStub();
   }

   @Override
   public BackupLock lock(ZimbraId zimbraId)
   {
      return new BackupLockStub();
   }

   @Override
   public int countLocalAccounts()
   {
      try {
         // Counts backup entries with resources for the local server through LDAP; a
         // ZimbraException is rethrown wrapped in RuntimeException.
         return mCountAccountFromLdap.count(mProvisioning.getLocalServer()).getTotalBackupsWithResources();
      } catch (ZimbraException ex) {
         throw new RuntimeException(ex);
      }
   }

   @Override
   public File getDigestFile(String digest)
   {
      throw new UnsupportedOperationException();
   }

   /**
    * No-op.
    */
   @Override
   public void invalidateCache()
   {
   }

}
