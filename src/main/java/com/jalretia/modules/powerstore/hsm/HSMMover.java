/*
 * Holds the collaborators shared by every concrete HSM blob mover and keeps its run statistics in
 * one operation context. The counters for checked mailboxes, moved blobs and skipped blobs live in
 * that context under the public key constants. Each DriveBlobsMover built here reports back into
 * the same counters through a notifier. Callers feed each valid policy to a per-policy callback.
 * For each mailbox, getBlobsIterator chooses between a filter-driven blob query and a fallback
 * query, depending on whether the policy produced SQL filters.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELegacyOperationContext;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ThreadLimiter;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.modules.powerstore.BlobInfoFromDb;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.ZEPowerstoreHSMPolicies;

import java.util.List;

import org.openzal.zal.Connection;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimbraConnectionProvider;

public abstract class HSMMover
{
  /**
   * Callback run once per valid policy by executeNotFilteredPolicies; a ZxError it throws leaves
   * the loop, so later policies are not run.
   */
  protected interface SinglePolicyExecution
  {
    void apply(HSMPolicy hsmPolicy) throws ZxError;
  }

  private final DriveBlobsMoverFactory driveBlobsMoverFactory;
  private final DatabaseAccessor        databaseAccessor;
  private final ZELegacyOperationContext context;

  protected ZELegacyOperationContext getContext()
  {
    return context;
  }

  protected final      MailboxManager                mailboxManager;
  protected final      GzipStreamWrapper             gzipStreamWrapper;
  protected final      BackupRealTime                backupRealTime;
  protected final      HSMPolicyHandler              hsmPolicyHandler;
  protected final      ZimbraConnectionProvider      zimbraConnectionProvider;
  protected final      Provisioning                  provisioning;
  protected final      ZEOperation                   operation;
  protected final      StoreAccessorProvider         storeAccessorProvider;
  protected final      BlobMoverExceptionReceiver    exceptionReceiver;
  protected final      ThreadLimiter                 threadLimiter;

  /**
   * Context keys for the counters; incrementSkippedBlobs, incrementMovedBlobs and
   * incrementCheckedMailboxes each bump one of them, and anything reading results from the context
   * must use the same names.
   */
  public static final String NUM_SKIPPED_BLOBS    = "numSkippedBlobs";
  public static final String NUM_MOVED_BLOBS      = "numMovedBlobs";
  public static final String NUM_CHECKED_MAILBOX  = "numCheckedMailbox";

  public HSMMover(
    ZEOperation op,
    ActivityManager activityManager,
    StoreAccessorProvider storeAccessorProvider,
    MailboxManager mailboxManager,
    BlobMoverExceptionReceiver exceptionReceiver,
    GzipStreamWrapper gzipStreamWrapper,
    DriveBlobsMoverFactory driveBlobsMoverFactory,
    BackupRealTime backupRealTime,
    HSMPolicyHandler hsmPolicyHandler,
    DatabaseAccessor databaseAccessor,
    ZimbraConnectionProvider zimbraConnectionProvider,
    Provisioning provisioning,
    ZELegacyOperationContext context,
    int concurrentOperations
  )
  {
    this.operation = op;
    this.storeAccessorProvider = storeAccessorProvider;
    this.mailboxManager = mailboxManager;
    this.exceptionReceiver = exceptionReceiver;
    this.gzipStreamWrapper = gzipStreamWrapper;
    this.driveBlobsMoverFactory = driveBlobsMoverFactory;
    this.backupRealTime = backupRealTime;
    this.hsmPolicyHandler = hsmPolicyHandler;
    this.databaseAccessor = databaseAccessor;
    this.zimbraConnectionProvider = zimbraConnectionProvider;
    this.provisioning = provisioning;
    // Limits concurrency through the activity manager to concurrentOperations at a time; the
    // limiter belongs to this mover instance.
    threadLimiter = new ThreadLimiter(activityManager, concurrentOperations);

    // A null context is replaced by a fresh one, so the final field is never null and getContext
    // and the counters need no null checks.
    if (context != null)
    {
      this.context = context;
    }
    else
    {
      this.context = new ZELegacyOperationContext();
    }
  }

  public void executeNotFilteredPolicies(
    ZEPowerstoreHSMPolicies policies,
    SinglePolicyExecution executeFilteredPolicy
  ) throws ZxError
  {
    // Policies run in the collection's iteration order; a policy whose parsing failed is skipped
    // silently instead of reaching the callback.
    for (HSMPolicy policy : policies)
    {
      if (!policy.isValid())
      {
        continue;
      }
      executeFilteredPolicy.apply(policy);
    }
  }

  protected DriveBlobsMover createDriveBlobsMover()
  {
    // Each call builds a new mover, but the notifier forwards into this instance's context, so all
    // movers made by one HSMMover add to the same totals: a mailbox visit adds one to
    // numCheckedMailbox, a moved blob to numMovedBlobs, and a failed blob to numSkippedBlobs.
    return driveBlobsMoverFactory.create(
      new DriveBlobsMover.StatisticsNotifier()
      {
        @Override
        public void incMailbox()
        {
          incrementCheckedMailboxes();
        }

        @Override
        public void incMovedBlobs()
        {
          HSMMover.this.incrementMovedBlobs();
        }

        @Override
        public void incErrorBlobs()
        {
          HSMMover.this.incrementSkippedBlobs();
        }
      },
      exceptionReceiver
    );
  }

  public CloseableIterator<List<BlobInfoFromDb>> getBlobsIterator(
    Connection connection,
    List<String> srcVolumeIds,
    Mailbox mbox,
    HSMPolicy hsm,
    boolean dumpster,
    List<QueryToken> mailItemFilters,
    List<QueryToken> revisionFilters
    )
  {
    // If either filter list is empty, the SQL filters cannot be used together. The policy's string
    // is then recorded in the context set "isFallbackQuery", and the fallback iterator receives
    // the policy itself instead of filters. Otherwise both filter lists and the policy's numeric
    // item types drive BlobsIterator.
    if (mailItemFilters.isEmpty() || revisionFilters.isEmpty())
    {
      getContext().addToSet("isFallbackQuery",hsm.toString());
      return new BlobsIteratorFallback(
              connection,
              hsm,
              mbox,
              dumpster,
              srcVolumeIds,
              storeAccessorProvider);
    }
    else
    {
      return new BlobsIterator(
              connection,
              mbox,
              dumpster,
              srcVolumeIds,
              storeAccessorProvider,
              databaseAccessor,
              mailItemFilters,
              revisionFilters,
              hsm.getTypeList());
    }
  }

  protected void incrementSkippedBlobs()
  {
    getContext().inc(NUM_SKIPPED_BLOBS);
  }

  protected void incrementMovedBlobs()
  {
    getContext().inc(NUM_MOVED_BLOBS);
  }

  protected void incrementCheckedMailboxes()
  {
    getContext().inc(NUM_CHECKED_MAILBOX);
  }
}
