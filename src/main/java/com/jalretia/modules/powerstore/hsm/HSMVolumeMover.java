/*
 * Moves mailbox blobs and drive blobs from one store volume to another. moveBlobs either moves
 * drive blobs only, or first moves mailbox blobs and then drive blobs. Mailbox blobs are selected
 * in one of two ways. With policies present, each mailbox is resolved, and each policy that
 * applies to it selects its blobs through filtered queries on the regular tables and then the
 * dumpster tables. Without policies, a single iterator scans every mailbox on the source volume.
 * moveZimbraBlobs groups each batch by mailbox id, updates counters in the shared operation
 * context, and hands each mailbox's list to an HSMBlobHelper.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.provisioning.FakeMailboxFactory;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.modules.powerstore.BlobInfoFromDb;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.VolumeSpaceLeftAudit;
import com.jalretia.modules.powerstore.ZEPowerstoreHSMPolicies;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.openzal.zal.Account;
import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * The operation's own context and CONCURRENT_OPERATIONS are handed to HSMMover, and the inherited
 * threadLimiter is passed on to every HSMBlobHelper.
 */
public class HSMVolumeMover extends HSMMover
{
  /**
   * Passed unchanged to each HSMBlobHelper that moveZimbraBlobs creates.
   */
  private static final int ITEMS_TO_NOTIFY              = 50;
  public static final int CONCURRENT_OPERATIONS = 10;

  private final VolumeSpaceLeftAudit          mVolumeSpaceLeftAudit;
  /**
   * When true, moveBlobs returns after the drive blobs and never opens a database connection.
   */
  private final boolean                       mOnlyDrive;
  /**
   * Its presence picks the per-mailbox, per-policy filtered path over the single scan of the
   * source volume, both for mailbox blobs and for drive blobs.
   */
  private final Optional<ZEPowerstoreHSMPolicies> mPolicies;
  /**
   * Forwarded unchanged to every HSMBlobHelper.
   */
  private final long                          mPowerstoreSpaceThreshold;

  public HSMVolumeMover(
    ZEOperation op,
    ActivityManager activityManager,
    StoreAccessorProvider storeAccessorProvider,
    VolumeSpaceLeftAudit volumeSpaceLeftAudit,
    MailboxManager mailboxManager,
    BlobMoverExceptionReceiver exceptionReceiver,
    GzipStreamWrapper gzipStreamWrapper,
    DriveBlobsMoverFactory driveBlobsMoverFactory,
    boolean onlyDrive,
    BackupRealTime backupRealTime,
    HSMPolicyHandler hsmPolicyHandler,
    DatabaseAccessor databaseAccessor,
    Optional<ZEPowerstoreHSMPolicies> policies,
    ZimbraConnectionProvider zimbraConnectionProvider,
    long powerstoreSpaceThreshold,
    Provisioning provisioning
  )
  {
    super(
      op,
      activityManager,
      storeAccessorProvider,
      mailboxManager,
      exceptionReceiver,
      gzipStreamWrapper,
      driveBlobsMoverFactory,
      backupRealTime,
      hsmPolicyHandler,
      databaseAccessor,
      zimbraConnectionProvider,
      provisioning,
      op.getContext(),
      CONCURRENT_OPERATIONS
    );
    mVolumeSpaceLeftAudit = volumeSpaceLeftAudit;
    mOnlyDrive = onlyDrive;
    mPolicies = policies;
    mPowerstoreSpaceThreshold = powerstoreSpaceThreshold;
  }

  /**
   * Callers pass policies as mPolicies.orElse(null), so policies is null exactly when
   * hasCustomPolicy is false and is then never read. With policies, the drive mover runs once per
   * HSMPolicy in the collection; without them, it runs one unfiltered call.
   */
  private void moveDriveBlobs(Collection<String> sourceVolumeIds, String destination,
    DriveBlobsMover driveVolumeMover, boolean hasCustomPolicy,
    ZEPowerstoreHSMPolicies policies) throws ZxError
  {
    if (hasCustomPolicy) {
      for (HSMPolicy hsm : policies) {
        driveVolumeMover.moveBlobs(sourceVolumeIds, destination,
          Optional.empty(), hsm, false);
      }
    } else {
      driveVolumeMover.moveBlobs(sourceVolumeIds, destination);
    }
  }

  public void moveBlobs(StoreAccessor srcVolume, StoreAccessor dstVolume)
    throws ZxError, ZimbraException
  {
    boolean hasCustomPolicy = mPolicies.isPresent();
    // Created before the branch so the drive-only path and the full path use the same mover.
    DriveBlobsMover driveVolumeMover = createDriveBlobsMover();
    if (mOnlyDrive) {
      ZELog.powerstore.info("Only drive blobs will be moved");
      moveDriveBlobs(Collections.singletonList(srcVolume.getVolumeId()), dstVolume.getVolumeId(),
        driveVolumeMover, hasCustomPolicy, mPolicies.orElse(null));

      return;
    }

    Connection connection = null;
    HSMBlobInfoIterator blobIterator = null;
    try {
      connection = zimbraConnectionProvider.getConnection();
      // Each mailbox id is paired with its group from ZEUtils.getMboxGroup. Only the no-policy
      // iterator receives the pairs; the policy branch reads just first().
      List<ZxPair<Integer, Integer>> mailboxIds = mailboxManager.getMailboxIdsSet()
        .stream()
        .map((id) -> new ZxPair<>(id, ZEUtils.getMboxGroup(id)))
        .collect(Collectors.toList());

      if (hasCustomPolicy) {
        for (ZxPair<Integer, Integer> pair : mailboxIds) {
          // A mailbox whose account is missing comes back as one rebuilt from its MailboxData, so
          // policyAppliesToMailbox can still be evaluated for it.
          final Mailbox mbox = retrieveMailboxFromMailboxId(pair.first());
          // The lambda needs an effectively final copy, because connection is a reassigned local.
          final Connection finalConnection = connection;
          executeNotFilteredPolicies(mPolicies.get(), (policy) -> {
            if (policy.policyAppliesToMailbox(mbox, provisioning)) {
              try {
                // Regular tables are moved first (false), then dumpster tables (true); each call
                // opens and closes its own iterator.
                moveZimbraBlobsWithPolicyByMailboxAndByPolicy(finalConnection, srcVolume,
                  dstVolume, mbox, policy, false);
                moveZimbraBlobsWithPolicyByMailboxAndByPolicy(finalConnection, srcVolume,
                  dstVolume, mbox, policy, true);
              } catch (Exception e) {
                // The lambda cannot throw checked exceptions; the outer catch turns this wrapper
                // into an OperationBlockingError.
                throw new RuntimeException(e);
              }
            }
          });
        }
      } else {
        // The isolation level is changed only on this single-scan branch; the policy branch
        // queries at the connection's existing level.
        connection.setTransactionIsolation(4);
        // One iterator covers every listed mailbox on the source volume; it is assigned only here,
        // so the finally block closes it only on this branch.
        blobIterator = new HSMBlobInfoIterator(operation, connection, mailboxIds, srcVolume, true);
        moveZimbraBlobs(blobIterator, dstVolume);
      }
      // Drive blobs are reached only after every mailbox blob move returned normally; any
      // exception above skips them.
      moveDriveBlobs(Collections.singletonList(srcVolume.getVolumeId()), dstVolume.getVolumeId(),
        driveVolumeMover, hasCustomPolicy,
        mPolicies.orElse(null));
    } catch (Exception e) {
      Utils.exceptionToString(e);
      // Every failure, whether checked, runtime or wrapped by the policy lambda, leaves this
      // method as an OperationBlockingError.
      throw new OperationBlockingError(e);
    } finally {
      // Both closes run on success and on failure.
      DatabaseAccessor.quietClose(connection);
      ZEUtils.closeQuietly(blobIterator);
    }
  }

  /**
   * Counts one checked mailbox whenever the id differs from the previous one, and returns the id
   * to keep as the new previous. Example: starting from -1, the ids 5, 5, 7 count 5 and 7, giving
   * two.
   */
  private int onMailboxChanged(int oldMboxId, int mboxId)
  {
    if (oldMboxId != mboxId) {
      incrementCheckedMailboxes();
    }

    return mboxId;
  }

  /**
   * Moves one mailbox's blobs that match one policy, from either the dumpster tables or the
   * regular ones. The iterator is closed here on every path.
   */
  @VisibleForTesting
  void moveZimbraBlobsWithPolicyByMailboxAndByPolicy(
    Connection connection,
    StoreAccessor srcVolume,
    StoreAccessor dstVolume,
    Mailbox mbox,
    HSMPolicy hsm,
    boolean dumpster
  ) throws Exception
  {
    CloseableIterator<List<BlobInfoFromDb>> blobIterator = null;
    try {
      List<QueryToken>
        mailItemFilters = hsmPolicyHandler.getFilters(hsm, HSMPolicyHandler.Table.MAIL_ITEMS, dumpster);
      List<QueryToken>
        revisionFilters = hsmPolicyHandler.getFilters(hsm, HSMPolicyHandler.Table.REVISIONS, dumpster);
      blobIterator = getBlobsIterator(connection, Collections.singletonList(srcVolume.getVolumeId()),
        mbox, hsm, dumpster, mailItemFilters, revisionFilters);
      moveZimbraBlobs(blobIterator, dstVolume);
    } finally {
      ZEUtils.closeQuietly(blobIterator);
    }
  }

  @VisibleForTesting
  void moveZimbraBlobs(CloseableIterator blobIterator, StoreAccessor dstVolume)
    throws ZxError
  {
    // Starting at -1 makes the first mailbox id seen count as a change.
    int oldMboxId = -1;
    while (blobIterator.hasNext()) {
      // Each round of the loop drains one batch from the iterator and groups it into a map from
      // mailbox id to blobs.
      Map<Integer, List<BlobInfoFromDb>> itemsToMove = IteratorAdapter.adapt(blobIterator);
      for (Map.Entry<Integer, List<BlobInfoFromDb>> entry : itemsToMove.entrySet()) {
        int mboxId = entry.getKey();
        // This only logs and updates counters and never stops processing, so blobs of missing or
        // non-local accounts still go through the steps below.
        checkIfAccountIsMissingOrNotLocalByMailbox(mboxId);

        oldMboxId = onMailboxChanged(oldMboxId, mboxId);
        ZELog.powerstore.info("Processing mailbox " + mboxId);
        Mailbox mbox;
        try {
          // A failed lookup skips only this mailbox's blobs; it has already been counted as
          // checked.
          mbox = Mailbox.getById(mboxId);
        } catch (ZimbraException ex) {
          ZELog.powerstore.warn(
            "Skipping mailbox " + mboxId + ": " + ex.getMessage());
          continue;
        }

        List<BlobInfoFromDb> itemList = entry.getValue();
        // The single list is wrapped in a one-element iterator to fit the helper's constructor. A
        // new helper is built for each mailbox.
        HSMBlobHelper mHsmBlobHelper = new HSMBlobHelper(mbox,
          Collections.singleton(itemList).iterator(), dstVolume,
          mailboxManager, storeAccessorProvider,
          mVolumeSpaceLeftAudit, exceptionReceiver, gzipStreamWrapper,
          threadLimiter, getContext(), operation, ITEMS_TO_NOTIFY, backupRealTime,
          mPowerstoreSpaceThreshold);
        mHsmBlobHelper.moveBlobs();

        // Feedback and the state check run after each whole mailbox, so a failing state check
        // stops the loop between mailboxes rather than inside one.
        operation.feedback();
        operation.checkOperationState();
      }
    }
  }

  /**
   * Turns either kind of blob iterator into one map per call, from mailbox id to that mailbox's
   * blobs.
   */
  private static class IteratorAdapter
  {
    /**
     * Consumes at most one list and groups its blobs by mailbox data id, keeping their order.
     * Example: [a(m1), b(m2), c(m1)] gives {1:[a,c], 2:[b]}. With nothing left, it returns an
     * empty map.
     */
    private static Map<Integer, List<BlobInfoFromDb>> adaptCloseableIterator(CloseableIterator<List<BlobInfoFromDb>> iterator)
    {
      Map<Integer, List<BlobInfoFromDb>> adaptee = new HashMap<>();
      if (iterator.hasNext()) {
        List<BlobInfoFromDb> next = iterator.next();
        next.forEach(blob -> {
          int mboxId = blob.getMailboxData().getId();
          adaptee.putIfAbsent(mboxId, new LinkedList<>());
          adaptee.get(mboxId).add(blob);
        });
      }
      return adaptee;
    }

    private static Map<Integer, List<BlobInfoFromDb>> adaptHSMBlobInfoIterator(HSMBlobInfoIterator iterator)
    {
      return iterator.next();
    }

    /**
     * Dispatch uses isAssignableFrom, so subclasses of the three accepted types match too. Any
     * other iterator type ends in UnsupportedOperationException.
     */
    public static Map<Integer, List<BlobInfoFromDb>> adapt(CloseableIterator iterator)
    {
      if (HSMBlobInfoIterator.class.isAssignableFrom(iterator.getClass())) {

        return adaptHSMBlobInfoIterator((HSMBlobInfoIterator) iterator);
      }
      if (BlobsIterator.class.isAssignableFrom(iterator.getClass()) || BlobsIteratorFallback
        .class.isAssignableFrom(iterator.getClass())
      )

      {

        return adaptCloseableIterator(iterator);
      }
      throw new UnsupportedOperationException();
    }
  }

  public Mailbox getMailboxByIdAndThrowExceptionIfAccountIsMissing(int mailboxId)
    throws NoSuchAccountException
  {
    Mailbox mailbox = mailboxManager.getMailboxById(mailboxId);
    // This is a check: if account is missing we will get NoSuchAccountException
    //noinspection ResultOfMethodCallIgnored
    mailbox.getAccount();
    return mailbox;
  }

  public Account getAccountByMailboxId(int mailboxId)
    throws NoSuchAccountException
  {
    Mailbox mailbox = mailboxManager.getMailboxById(mailboxId);
    return mailbox.getAccount();
  }

  /**
   * Never throws NoSuchAccountException. A mailbox without an account is rebuilt by
   * FakeMailboxFactory from its stored mailbox id, account id and schema group id.
   */
  private Mailbox retrieveMailboxFromMailboxId(int mailboxId)
  {
    try {
      return getMailboxByIdAndThrowExceptionIfAccountIsMissing(mailboxId);
    } catch (NoSuchAccountException e) {
      MailboxData mailboxData = mailboxManager.getMailboxData(mailboxId);
      //has no Account but mailbox data knows target volume and it is needed to check if mailbox and all related blobs must not be moved
      return new FakeMailboxFactory().create(mailboxData.getId(), mailboxData.getAccountId(), mailboxData.getSchemaGroupId());
    }
  }

  /**
   * Statistics only: exceptions other than NoSuchAccountException are swallowed, so this step can
   * never abort a move.
   */
  private void checkIfAccountIsMissingOrNotLocalByMailbox(int mailboxId)
  {
    try {
      Account account = getAccountByMailboxId(mailboxId);
      if (!account.isLocalAccount()) {
        ZELog.powerstore.info("Considering items of mailbox mid=" + mailboxId + " related to a non local account");
        incrementNonLocalAccount();
      }
    } catch (NoSuchAccountException e) {
      ZELog.powerstore.info("Considering items of mailbox mid=" + mailboxId + " related to a missing account");
      incrementMissingAccount();
    } catch (Exception ignored) {}
  }

  private void incrementNonLocalAccount()
  {
    // The counter names are keys in the operation context shared with HSMMover.
    getContext().inc("numNonLocalAccount");
  }

  private void incrementMissingAccount()
  {
    getContext().inc("numMissingAccount");
  }

}
