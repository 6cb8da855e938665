/*
 * Registers itself with the cron scheduler as a recurring job and, each time it fires, queues one
 * blob move operation for the local server. start computes the cron string and then registers,
 * stop removes the registration, and refresh rebuilds the string from the configured start hour
 * and asks the scheduler to refresh this job. The scheduler reads the job through getCronString,
 * getName and getModule, and hands back an id through setId. Each run builds a fresh
 * ZEMoveBlobOperation from the injected collaborators, wraps it in a LegacyOperationProxy and
 * passes it to the operation manager, so the moving is left to that manager's queue.
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.UnableToQueueOperationError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.LegacyOperationProxy;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.powerstore.analytics.MoveBlobsAnalytics;
import com.jalretia.modules.powerstore.hsm.BlobMoverExceptionReceiverFactory;
import com.jalretia.modules.powerstore.hsm.DriveBlobsMoverFactory;
import com.jalretia.modules.powerstore.hsm.HSMPolicyHandler;
import com.jalretia.modules.powerstore.operations.ZEMoveBlobOperation;
import com.jalretia.utils.PackageVendor;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Collections;
import java.util.Optional;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Daily scheduled application of the HSM policies: every day at powerstoreMoveStartTime, when
 * move scheduling is enabled on the local server, a MoveBlobs operation with the server's policies
 * is queued. refresh reschedules after the start time changes.
 */
@Singleton
public class MoveOperationService implements CronOperation, Service
{
  private final Provisioning                      mProvisioning;
  private final CronSchedulerService              mCronSchedulerService;
  private final OperationManager                  mOperationManager;
  private final ServerConfig                      mServerConfig;
  private final StoreAccessorProvider             mStoreAccessorProvider;
  private final MailboxManager                    mMailboxManager;
  private final ActivityManager                   mActivityManager;
  private final BlobMoverExceptionReceiverFactory mExceptionReceiverFactory;
  private final ConfigAccessor                    mConfigAccessor;
  private final GzipStreamWrapper                 mGzipStreamWrapper;
  private final PackageVendor                     mPackageVendor;
  private final DriveBlobsMoverFactory            mDriveBlobsMoverFactory;
  private final BackupRealTime                    mBackupRealTime;
  private final HSMPolicyHandler                  mHsmPolicyHandler;
  private final DatabaseAccessor                  mDatabaseAccessor;
  private final ZENotifier                        mZeNotifier;
  private final MoveBlobsAnalytics                mMoveBlobsAnalytics;
  private final ZimbraConnectionProvider          mZimbraConnectionProvider;
  private final ReplicaDataAccessor               mReplicaDataAccessor;

  /**
   * Set by the scheduler through setId and null until then; mCronString stays null until the first
   * refresh.
   */
  private String mId         = null;
  private String mCronString = null;

  @Inject
  public MoveOperationService(
    Provisioning provisioning,
    CronSchedulerService cronSchedulerService,
    OperationManager operationManager,
    ConfigProvider configProvider,
    StoreAccessorProvider storeAccessorProvider,
    MailboxManager mailboxManager,
    ActivityManager activityManager,
    BlobMoverExceptionReceiverFactory exceptionReceiverFactory,
    ConfigAccessor configAccessor,
    GzipStreamWrapper gzipStreamWrapper,
    PackageVendor packageVendor,
    DriveBlobsMoverFactory driveBlobsMoverFactory,
    BackupRealTime backupRealTime,
    HSMPolicyHandler hsmPolicyHandler,
    DatabaseAccessor databaseAccessor,
    ZENotifier zeNotifier,
    MoveBlobsAnalytics moveBlobsAnalytics,
    ZimbraConnectionProvider zimbraConnectionProvider,
    ReplicaDataAccessor replicaDataAccessor
  )
  {
    mProvisioning = provisioning;
    mCronSchedulerService = cronSchedulerService;
    mOperationManager = operationManager;
    // The server config object is taken once, but the start time and the enable switch are read
    // through it for the local server on each call, so they follow configuration changes.
    mServerConfig = configProvider.getServerConfig();
    mStoreAccessorProvider = storeAccessorProvider;
    mMailboxManager = mailboxManager;
    mActivityManager = activityManager;
    mExceptionReceiverFactory = exceptionReceiverFactory;
    mConfigAccessor = configAccessor;
    mGzipStreamWrapper = gzipStreamWrapper;
    mPackageVendor = packageVendor;
    mDriveBlobsMoverFactory = driveBlobsMoverFactory;
    mBackupRealTime = backupRealTime;
    mHsmPolicyHandler = hsmPolicyHandler;
    mDatabaseAccessor = databaseAccessor;
    mZeNotifier = zeNotifier;
    mMoveBlobsAnalytics = moveBlobsAnalytics;
    mZimbraConnectionProvider = zimbraConnectionProvider;
    mReplicaDataAccessor = replicaDataAccessor;
  }

  @Override
  public void start() throws ServiceStartException
  {
    // The cron string must be computed before registration, or the scheduler would read a null
    // string from getCronString.
    refresh();
    mCronSchedulerService.updateCronOperation(this);
  }

  @Override
  public void stop()
  {
    mCronSchedulerService.removeCronOperation(this);
  }

  /**
   * Start hour 2 gives "0 2 * * *": every day at 02:00.
   */
  public void refresh()
  {
    // The start time fills the hour field with minute 0; a new value only takes effect when
    // refresh runs again.
    long startTime = mServerConfig.getMoveStartTime(mProvisioning.getLocalServer());
    mCronString = "0 " + startTime + " * * *";
    mCronSchedulerService.refresh(this);
  }

  @Override
  public ModuleName getModule()
  {
    return ModuleName.POWERSTORE;
  }

  @Override
  public String getName()
  {
    // The job is named after the move operation it queues.
    return ZEMoveBlobOperation.OPERATION_NAME;
  }

  @Override
  public String getCronString()
  {
    return mCronString;
  }

  @Override
  public String getId()
  {
    // Returns the id the scheduler assigned, or null before setId has been called.
    return mId;
  }

  @Override
  public void setId(String id)
  {
    mId = id;
  }

  @Override
  public void run()
  {
    // Checked at each firing rather than at registration, so switching scheduling off skips runs
    // without unregistering the job.
    if (!mServerConfig.isMoveSchedulingEnabled(mProvisioning.getLocalServer()))
    {
      return;
    }

    Account requester = null;
    try
    {
      requester = mProvisioning.getZimbraUser();
    }
    catch (ZimbraException e)
    {
      // the operation is queued without a requester
    }

    // A new operation and a new exception receiver are made for each run, labelled "Cron" and
    // given the requester, which may be null.
    ZEMoveBlobOperation operation = new ZEMoveBlobOperation(
      requester,
      "Cron",
      mProvisioning,
      mStoreAccessorProvider,
      mMailboxManager,
      mActivityManager,
      mExceptionReceiverFactory.create(),
      mConfigAccessor,
      mGzipStreamWrapper,
      mPackageVendor,
      mDriveBlobsMoverFactory,
      mServerConfig,
      mBackupRealTime,
      Optional.empty(),
      mHsmPolicyHandler,
      mDatabaseAccessor,
      mZeNotifier,
      mMoveBlobsAnalytics,
      false,
      mZimbraConnectionProvider,
      mReplicaDataAccessor
    );
    operation.setCustomPolicy(Collections.emptyList());
    try
    {
      // The proxy adapts the operation to the operation manager's queue.
      mOperationManager.queueOperation(new LegacyOperationProxy(operation));
    }
    catch (UnableToQueueOperationError ex)
    {
      // A refused queueing is only logged: run returns normally and the next firing tries again.
      ZELog.powerstore.err(ex.getMessage());
    }
  }
}
