/*
 * Moves mailboxes from the local server to a destination host, one account at a time, by streaming
 * each kind of account data over ZxLink connections to remote ZxPowerstore actions. exec checks
 * the destination's volumes, backup and reachability first. It then counts every requested
 * account, or every local account of the requested domains, before visiting any of them. Each
 * visit runs the configured stages in list order: blobs, backup, data (blobs then backup) and
 * account (index, databases, catch-up copies, then the LDAP update). Resume state lives in the
 * mailbox config key MAILBOX_MOVED as sequence maps, failed item ids and destination volume ids.
 * Every step shares mStatistics, mDigests and mExceptionReceiver, which collects non-fatal errors
 * and raises OperationBlockingError when the run must stop.
 */
package com.jalretia.modules.powerstore.operations;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerList;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.MailboxMoveError;
import com.jalretia.lib.Error.NoSuchMailboxOnServer;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.UnavailableRemoteFreeSpaceError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.SoapClientHelper;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ThreadLimiter;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.visitors.AbstractVisitor;
import com.jalretia.lib.visitors.MultiThreadVisitor;
import com.jalretia.modules.auth.db.AuthDbStatements;
import com.jalretia.modules.backup.ChatBackupHelper4MailboxMove;
import com.jalretia.modules.backup.operations.GenericOperationStopperFactory;
import com.jalretia.modules.backup.operations.UpdateFeedbackOperationVisitor;
import com.jalretia.modules.backup.operations.ZimbraAccessorFactory;
import com.jalretia.modules.backup.operations.visitors.BackupMultiThreadVisitor;
import com.jalretia.modules.backup.v2.AllDatesSelector;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.BackupAccountVisitor;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupItemVisitorProxy;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.CheckType;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.SequenceMap;
import com.jalretia.modules.backup.v2.legacybackupstore.GzippedInputStream;
import com.jalretia.modules.backup.v2.zimbrastore.extractor.BackupExtractor;
import com.jalretia.modules.backup.v2.zimbrastore.extractor.BackupExtractorAggregator;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.server.db.providers.UserProvider;
import com.jalretia.modules.chat.server.session.SessionManager;
import com.jalretia.modules.chat.v3.server.events.TargetType;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.services.DriveIndexService;
import com.jalretia.modules.powerstore.HSMPoliciesModifier;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.jalretia.modules.powerstore.ZEPowerstoreHSMPolicies;
import com.jalretia.modules.powerstore.analytics.MailboxMoveAnalytics;
import com.jalretia.modules.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.modules.powerstore.hsm.HSMPolicy;
import com.jalretia.modules.powerstore.remote.MailboxMoveHandlerHelper;
import com.jalretia.modules.powerstore.services.CountTrivialIOAudit;
import com.jalretia.modules.powerstore.services.TrivialIOAudit;
import com.jalretia.modules.powerstore.services.TrivialIOAuditImpl;
import com.jalretia.utils.FSProvider;
import com.jalretia.utils.JsonUtils;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.dbutils.DbUtils;
import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.CacheEntryType;
import org.openzal.zal.Connection;
import org.openzal.zal.Domain;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.StoreManagerConst;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.Utils;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.exceptions.UnableToObtainDBConnectionException;
import org.openzal.zal.lib.ZimbraDatabase;
import org.openzal.zal.soap.SoapTransport;

/**
 * One instance serves one run: its counters, size totals and account queues build up across every
 * account it visits and feed the progress template and the notifications.
 */
public class MailboxMoveOperation extends BaseOperation
{

  /**
   * Keys of the statistics container; sProgressTemplate refers to them by name, so renaming a
   * value here also changes which counter each progress line shows.
   */
  public static final String           KEY_COUNT_ACCOUNTS = "Accounts";
  public static final String           KEY_MOVED_ACCOUNTS = "MovedAccounts";
  public static final String           KEY_COUNT_DOMAINS  = "Domains";
  public static final String           KEY_MOVED_DOMAINS  = "MovedDomains";
  public static final String           KEY_COUNT_ITEMS    = "Items";
  public static final String           KEY_COUNT_BLOBS    = "Blobs";
  public static final String           KEY_MOVED_BLOB_ITEMS    = "MovedBlobItems";
  public static final String           KEY_MOVED_DB_ITEMS      = "MovedDBItems";
  public static final String           KEY_ERR_BLOB_ITEMS      = "ErrorBlobItems";
  public static final String           KEY_ERR_DB_ITEMS        = "ErrorDBItems";
  public static final String           KEY_BACKUP_ITEMS        = "BackupItems";
  public static final String           KEY_BACKUP_ITEMS_MOVED  = "BackupItemsMoved";
  public static final String           KEY_ERR_BACKUP          = "ErrorBackup";
  public static final String           KEY_COUNT_INDEXES       = "Indexes";
  public static final String           KEY_ERR_INDEXES         = "ErrorIndexes";
  public static final String           KEY_SKIPPED_NON_LOCAL_ACCOUNTS = "SkippedNonLocalAccounts";
  public static final String           KEY_MOVED_DRIVE_BLOB    = "MovedDriveBlobs";
  public static final String           KEY_COUNT_DRIVE_BLOB    = "CountDriveBlobs";
  public static final String           KEY_ERROR_DRIVE_BLOB    = "ErrorDriveBlobs";
  public static final String           KEY_MOVED_DRIVE_DB      = "MovedDriveDB";
  public static final String           KEY_ERR_DRIVE_DB        = "ErrorDriveDB";
  public static final String           KEY_MOVED_CHAT_DB       = "MovedChatDB";
  public static final String           KEY_ERR_CHAT_DB         = "ErrorChatDB";
  public static final String           KEY_MOVED_AUTH_DB       = "MovedAuthDB";
  public static final String           KEY_ERR_AUTH_DB         = "ErrorAuthDB";

  /**
   * Keys written into the MAILBOX_MOVED notes by updateMailboxNotes; checkVolumeWithPartials
   * compares them with the destination volumes chosen for the current run.
   */
  public static final String NOTES_KEY_BLOB_VOLUME_ID = "blobVolumeId";
  public static final String NOTES_KEY_DRIVE_VOLUME_ID = "driveVolumeId";
  public static final String   OPERATION_NAME             = "doMailboxMove";

  /**
   * Selectors for the type argument of buildQuery; any other value makes it return an empty
   * string.
   */
  public static final int TABLE_QUERY                  = 0;
  public static final int TABLE_COUNT_BLOBS            = 1;
  public static final int TABLE_COUNT_ITEMS            = 2;
  public static final int TABLE_QUERY_COLUMNS          = 3;
  public static final int TABLE_INSERT                 = 4;
  public static final int TABLE_DELETE                 = 5;

  private final FeedbackProviderImpl                    mFeedbackProvider;
  private final Collection<String>                      mInputAccounts;
  private final Collection<String>                      mInputDomains;
  private final TrivialIOAudit mGlobalTrivialIOAudit;
  private final List<Stage>                             mStages;
  private final Boolean                                 mCompressRequested;
  private final Boolean                                 mOverride;
  private final Integer                                 mThreads;
  private final Boolean                                 mApplyHsm;
  private final Boolean                                  mCheckDigest;
  private final Boolean                                  mIgnorePartial;
  private final Boolean                                  mDropNetworkBackup;
  /**
   * When set, the same limit is applied to the global audit in the constructor and to each
   * per-account audit in checkAndCountValidAccount.
   */
  private final Optional<Integer>                       mReadErrorThreshold;
  private final BackupStoreReadOnlyAccessor             mZimbraStore;
  private final BackupStoreAccessor                     mBackupStore;
  private final ZxLinkStreamProvider                    mZxLinkStreamProvider;
  private final String                                  mDestinationHost;
  private final MailboxManager                          mMailboxManager;
  private final ActivityManager                         mActivityManager;
  private final ZimbraDatabase.ConnectionProvider       mConnectionProvider;
  private final Provisioning                            mProvisioning;
  private final ChatBackupHelper4MailboxMove            mChatBackupHelper;
  private final UserProvider                            mUserProvider;
  private final SessionManager                          mSessionManager;
  private final PackageVendor                           mPackageVendor;
  private final SoapClientHelper                        mSoapClientHelper;
  private final VolumeManager                           mVolumeManager;
  private final FSProvider                              mFsProvider;
  private final MailboxMoveHandlerHelper                mMailboxMoveHandlerHelper;
  private final MailboxMoveExceptionReceiver            mExceptionReceiver;
  private final StoreAccessorProvider                   mStoreAccessorProvider;
  /**
   * Checked before each remote copy step and once per column and per row inside copyTable, so a
   * user stop takes effect between rows rather than only between accounts.
   */
  private final GenericOperationStopper                 mOperationStopper;
  /**
   * Single shared counter set: copy visitors, the StatisticsHandler callbacks and the count phase
   * all write to it, and the feedback provider reads it.
   */
  private final MailboxMoveStatistics                   mStatistics;
  /**
   * Shared with the blob and backup copy visitors; visitAccount clears it at the start of every
   * account, so its entries never carry over from one account to the next.
   */
  private final ConcurrentHashMap<String, String>       mDigests;
  /**
   * Names of accounts that finished every configured stage, in completion order;
   * atLeastOneAccountInDestination and the HSM log lines read it.
   */
  private final ConcurrentLinkedQueue<String>           mAccounts;
  /**
   * Names of accounts whose visit began, whether or not it completed, so it can hold more names
   * than mAccounts.
   */
  private final ConcurrentLinkedQueue<String>           mAccountsVisited;
  /**
   * Names skipped by checkAndCountValidAccount because the account stage was requested and the
   * account is not local.
   */
  private final ConcurrentLinkedQueue<String> accountsSkippedOnMailHostBasis;
  private final ServerConfig                       mServerConfig;
  private final DriveIndexService mDriveIndexService;
  private final DriveStatements mDriveStatements;
  private final DriveUserFactory mDriveUserFactory;
  private final BackupExtractorAggregator mBackupExtractorAggregator;
  private final DbHelper                                mChatDbHelper;
  private final ChatDbHandler                           mChatDbHandler;
  private final String                                  mDstBlobVolume;
  private final String                                  mDstDriveVolume;
  private final AuthDbStatements authDbStatements;
  private final MailboxMoveAnalytics matomo;
  /**
   * Size in bytes of blobs plus Drive blobs for one account; the count phase overwrites it per
   * account, so visitAccount reloads it from mAccountSizes before the space check.
   */
  private long                                          mSize;
  /**
   * Running sum of mSize over all counted accounts; checkAvailableSpace subtracts an account's
   * size again when the destination lacks room for it, and getSize reports it.
   */
  private long                                          mSizeTotal;
  /**
   * Per-account size keyed by account id, filled in the count phase so each account's own size is
   * known when the visits run later.
   */
  private final Map<String, Long>                       mAccountSizes = new ConcurrentHashMap<String, Long>();

  /**
   * String.format puts each key name into a %s, so the template holds placeholders such as
   * "${0,MovedAccounts}/${0,Accounts}" that TextUtils.formatText later fills from the statistics
   * container; the key list must stay in the same order as the %s slots.
   */
  public static final String sProgressTemplate = String.format(
      " -- \n" +
      " Moved accounts        :     ${0,%s}/${0,%s}\n" +
      " Moved domains         :     ${0,%s}/${0,%s}\n" +
      " Moved blobs           :     ${0,%s}/${0,%s}\n" +
      " Error blobs           :     ${0,%s}\n" +
      " Moved drive blobs     :     ${0,%s}/${0,%s}\n" +
      " Errors on drive blobs :     ${0,%s}\n" +
      " Moved indexes         :     ${0,%s}\n" +
      " Error indexes         :     ${0,%s}\n" +
      " Moved zimbra db items :     ${0,%s}/${0,%s}\n" +
      " Error zimbra db items :     ${0,%s}\n" +
      " Moved drive db items  :     ${0,%s}\n" +
      " Error drive db items  :     ${0,%s}\n" +
      " Moved chat db items   :     ${0,%s}\n" +
      " Error chat db items   :     ${0,%s}\n" +
      " Moved backup items    :     ${0,%s}\n" +
      " Error backup items    :     ${0,%s}\n" +
      " Moved auth db items   :     ${0,%s}\n" +
      " Error auth db items   :     ${0,%s}\n" +
      " Non local accounts    :     ${0,%s}\n",
      KEY_MOVED_ACCOUNTS, KEY_COUNT_ACCOUNTS,
      KEY_MOVED_DOMAINS, KEY_COUNT_DOMAINS,
      KEY_MOVED_BLOB_ITEMS, KEY_COUNT_BLOBS,
      KEY_ERR_BLOB_ITEMS,
      KEY_MOVED_DRIVE_BLOB, KEY_COUNT_DRIVE_BLOB,
      KEY_ERROR_DRIVE_BLOB,
      KEY_COUNT_INDEXES,
      KEY_ERR_INDEXES,
      KEY_MOVED_DB_ITEMS, KEY_COUNT_ITEMS,
      KEY_ERR_DB_ITEMS,
      KEY_MOVED_DRIVE_DB,
      KEY_ERR_DRIVE_DB,
      KEY_MOVED_CHAT_DB,
      KEY_ERR_CHAT_DB,
      KEY_BACKUP_ITEMS_MOVED,
      KEY_ERR_BACKUP,
      KEY_MOVED_AUTH_DB,
      KEY_ERR_AUTH_DB,
      KEY_SKIPPED_NON_LOCAL_ACCOUNTS
  );

  /**
   * Assisted parameters carry the request; everything else is injected. The lists and flags are
   * kept without copying, so a caller-supplied stage list is the one that checkBackup may later
   * modify.
   */
  @Inject
  public MailboxMoveOperation(@Assisted(value = "origin") final String origin,
                              @Assisted(value = "requester") final String requesterAddress,
                              @Assisted(value = "inputAccounts") final Collection<String> inputAccounts,
                              @Assisted(value = "inputDomains") final Collection<String> inputDomains,
                              @Assisted(value = "destinationHost") final String destinationHost,
                              @Assisted(value = "stages") final List<Stage> stages,
                              @Assisted(value = "compress") final Boolean compressRequested,
                              @Assisted(value = "checkDigest") final Boolean checkDigest,
                              @Assisted(value = "overwrite") final Boolean overwrite,
                              @Assisted(value = "threads") final Integer threads,
                              @Assisted(value = "hsm") final Boolean hsm,
                              @Assisted(value = "ignorePartial") final Boolean ignorePartial,
                              @Assisted(value = "dropNetworkBackup") final Boolean dropNetworkBackup,
                              @Assisted(value = "dstBlobVolume") final String dstBlobVolume,
                              @Assisted(value = "dstDriveVolume") final String dstDriveVolume,
                              @Assisted final Set<String> notificationMails,
                              @Assisted final Optional<Integer> readErrorThreshold,
                              final ZimbraAccessorFactory zimbraAccessorFactory,
                              final ZxLinkStreamProvider zxLinkStreamProvider,
                              final MailboxManager mailboxManager,
                              final ActivityManager activityManager,
                              final ZimbraDatabase.ConnectionProvider connectionProvider,
                              final Provisioning provisioning,
                              final StoreAccessorProvider storeAccessorProvider,
                              final LegacyBackupStoreProvider legacyBackupStoreProvider,
                              final ChatBackupHelper4MailboxMove chatBackupHelper,
                              final UserProvider userProvider,
                              final SessionManager sessionManager,
                              final PackageVendor packageVendor,
                              final SoapClientHelper soapClientHelper,
                              final VolumeManager volumeManager,
                              final FSProvider fsProvider,
                              final MailboxMoveHandlerHelper mailboxMoveHandlerHelper,
                              final ConfigProvider configProvider,
                              final DriveIndexService driveIndexService,
                              final DriveStatements driveStatements,
                              final DriveUserFactory driveUserFactory,
                              final BackupExtractorAggregator backupExtractorAggregator,
                              final ChatDbHandler chatDbHandler,
                              final AuthDbStatements authDbStatements,
                              final MailboxMoveAnalytics matomo
                             )
      throws JSONException, KeyNotFoundError
  {
    // The operation is registered under the POWERSTORE and MOVE_MAILBOX groups with the fixed name
    // doMailboxMove and a fresh id.
    super(new OperationInfo(new OperationId(),
                            OPERATION_NAME,
                            "Mailbox Move",
                            ModuleName.POWERSTORE,
                            true,
                            true,
                            notificationMails,
                            origin,
                            requesterAddress,
                            new OperationGroupSet(
                                OperationGroup.POWERSTORE,
                                OperationGroup.MOVE_MAILBOX
                            ),
                            true,
                            true
    ));
    mDstBlobVolume = dstBlobVolume;
    mDstDriveVolume = dstDriveVolume;
    this.authDbStatements = authDbStatements;
    this.matomo = matomo;
    mStatistics = new MailboxMoveStatistics();
    mInputDomains = inputDomains;
    mCheckDigest = checkDigest;
    mIgnorePartial = ignorePartial;
    mDropNetworkBackup = dropNetworkBackup;
    mReadErrorThreshold = readErrorThreshold;
    // Store of the live mailbox data that copyBlobs and visitDomains read; mBackupStore further
    // down is the backup store that copyBackup reads.
    mZimbraStore = zimbraAccessorFactory.createZimbraAccessor();
    mZxLinkStreamProvider = zxLinkStreamProvider;
    mDestinationHost = destinationHost;
    mMailboxManager = mailboxManager;
    mActivityManager = activityManager;
    mConnectionProvider = connectionProvider;
    mProvisioning = provisioning;
    mChatBackupHelper = chatBackupHelper;
    mUserProvider = userProvider;
    mSessionManager = sessionManager;
    mPackageVendor = packageVendor;
    mSoapClientHelper = soapClientHelper;
    mVolumeManager = volumeManager;
    mFsProvider = fsProvider;
    mMailboxMoveHandlerHelper = mailboxMoveHandlerHelper;
    mDriveIndexService = driveIndexService;
    mDriveStatements = driveStatements;
    mDriveUserFactory = driveUserFactory;
    mBackupExtractorAggregator = backupExtractorAggregator;
    mChatDbHelper = new DbHelper(chatDbHandler);
    mChatDbHandler = chatDbHandler;
    // The global audit counts IO errors for work outside per-account blob copies; copyBlobs swaps
    // in the account's own audit and puts this one back when it finishes.
    mGlobalTrivialIOAudit = new CountTrivialIOAudit();
    if (mReadErrorThreshold.hasValue()) {
      mGlobalTrivialIOAudit.setMaxIOErrors(mReadErrorThreshold.get());
    }
    // Every visitor and copy step reports through this receiver, which wraps a blob-mover receiver
    // bound to the global audit.
    mExceptionReceiver = new MailboxMoveExceptionReceiver(
        new BlobMoverExceptionReceiver(mGlobalTrivialIOAudit)
    );
    mStoreAccessorProvider = storeAccessorProvider;
    mDigests = new ConcurrentHashMap<String, String>();
    mAccounts = new ConcurrentLinkedQueue<String>();
    mAccountsVisited = new ConcurrentLinkedQueue<String>();
    accountsSkippedOnMailHostBasis = new ConcurrentLinkedQueue<>();
    mInputAccounts = inputAccounts;
    // An empty stage list defaults to blobs followed by account in a new mutable list; a non-empty
    // list is used as given, so its order decides the stage order of each account.
    if (stages.isEmpty())
    {
      mStages = new ArrayList<Stage>();
      mStages.add(Stage.blobs);
      mStages.add(Stage.account);
    }
    else
    {
      mStages = stages;
    }
    mCompressRequested = compressRequested;
    mOverride = overwrite;
    mThreads = threads;
    mApplyHsm = hsm;
    mSize = 0;
    mSizeTotal = 0;
    // The stopper is built from this operation's id, which ties stop requests for the operation to
    // the checks made during the copy.
    mOperationStopper =
        new GenericOperationStopperFactory().buildGenericOperationStopper(getOperationInfo().getId());
    // The feedback provider pulls the current statistics container through this method reference
    // each time update is called.
    mFeedbackProvider = new FeedbackProviderImpl(mStatistics::getContainer);
    mBackupStore = legacyBackupStoreProvider.getDefaultStoreAccessor();
    mServerConfig = configProvider.getServerConfig();
  }

  @VisibleForTesting
  public MailboxMoveExceptionReceiver getExceptionReceiver()
  {
    return mExceptionReceiver;
  }

  @Nonnull
  @Override
  public Container exportParameters()
  {
    // Writes the run's parameters under fixed keys: the stage list as enum names, threads as a
    // long, and the notification, origin and requester data taken from the OperationInfo.
    OperationInfo operationInfo = getOperationInfo();
    Container container = new ContainerImpl();
    container.putString("destinationHost", mDestinationHost);
    Collection<String> stages = new ArrayList<String>(mStages.size());
    for(Stage stage: mStages)
    {
      stages.add(stage.name());
    }
    container.putListString("stage", stages);
    container.putBoolean("compress", mCompressRequested);
    container.putBoolean("overwrite", mOverride);
    container.putLong("threads", mThreads);
    container.putBoolean("hsm", mApplyHsm);
    container.putBoolean("ignorePartial", mIgnorePartial);
    container.putBoolean("dropNetworkBackup", mDropNetworkBackup);
    container.putListString("additionalNotificationAddresses", operationInfo.getAdditionalNotificationAddresses());
    container.putString("origin", operationInfo.getOrigin());
    container.putString("requesterAddress", operationInfo.getRequesterAddress());
    container.putListString("inputAccounts", mInputAccounts);
    container.putListString("inputDomains", mInputDomains);
    container.putString("dstBlobVolume", mDstBlobVolume);
    container.putString("dstDriveVolume", mDstDriveVolume);
    return container;
  }

  @Nonnull
  @Override
  public FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  @Nonnull
  @Override
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(final SeverityLevel severityLevel)
  {
    // Notification builder for the given severity; sensitive data is always excluded here, while
    // the feedback variant below lets the caller choose and always uses DEBUG severity.
    return new MailboxMoveNotificationBuilderFactory(this, sProgressTemplate, mExceptionReceiver, severityLevel,
        mPackageVendor, false, matomo, mProvisioning, mServerConfig, mStages, mDestinationHost, mInputAccounts, mInputDomains
    );
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return new MailboxMoveNotificationBuilderFactory(
        this,
        sProgressTemplate,
        mExceptionReceiver,
        SeverityLevel.DEBUG,
        mPackageVendor,
        includeSensitiveData,
        matomo,
        mProvisioning, mServerConfig, mStages, mDestinationHost, mInputAccounts, mInputDomains
    );
  }

  /**
   * Copies store blobs for one mailbox and returns the sequence map to save as the next resume
   * point. Items listed in retryItems are copied first, one by one, through a thread-limited
   * visitor; then every item and dumpster item past sequenceMap is copied. On an unexpected
   * exception the error is recorded and the input sequenceMap is returned unchanged, so the next
   * run starts again from the same point.
   */
  protected SequenceMap copyBlobs(
      final Mailbox mailbox,
      final SequenceMap sequenceMap,
      final Iterable<String> retryItems,
      final TrivialIOAudit trivialIOAudit,
      final ZxPair<String, String> dstVolumeIds
  ) throws OperationBlockingError {
    // Clearing failed items first lets callers read getFailedItems afterwards as exactly the
    // failures of this copy, which they save as failed_store_items.
    mExceptionReceiver.resetFailedItems();
    // The per-account audit is active only for this copy; the finally block restores the global
    // one even when the copy fails.
    mExceptionReceiver.setTrivialIOAudit(trivialIOAudit);
    SequenceMap updatedSequenceMap;
    try
    {
      // Filters out items whose sequence is not past the saved map for the blobs stage.
      FilterBySequence filterBySequence = new FilterBySequence(Stage.blobs, sequenceMap);
      UpdateFeedbackOperationVisitor<BackupItem> updateFeedbackOperationItemVisitor =
          new UpdateFeedbackOperationVisitor<BackupItem>(
              mFeedbackProvider,
              100
          );
      // Destination stores are looked up once per call, so a destination whose server cannot be
      // resolved fails here before any blob is sent.
      CopyStoreVisitor copyItemVisitor =
          new CopyStoreVisitor(
              mZxLinkStreamProvider,
              mDestinationHost,
              mailbox,
              mStatistics,
              mOperationStopper,
              mCompressRequested,
              mOverride,
              mCheckDigest,
              mDigests,
              mExceptionReceiver,
              mStoreAccessorProvider,
              mServerConfig.getStores(mProvisioning.getServerByName(mDestinationHost)),
              dstVolumeIds
          );
      // The feedback visitor is chained after the copy visitor with an interval argument of 100
      // for progress updates.
      copyItemVisitor.setChild(updateFeedbackOperationItemVisitor);
      Iterator<String> retryItemsIterator = retryItems.iterator();
      // The retry pass and its threads are set up only when the notes list at least one failed
      // item.
      if (retryItemsIterator.hasNext())
      {
        BackupMultiThreadVisitor<BackupItem> multiThreadVisitor =
            new BackupMultiThreadVisitor<BackupItem>(
                copyItemVisitor, new ThreadLimiter(mActivityManager, mThreads),
                mExceptionReceiver, "MBoxMoverBlobs"
            );
        BackupItemVisitor itemVisitor = new BackupItemVisitorProxy(multiThreadVisitor);
        multiThreadVisitor.begin();
        try
        {
          while (retryItemsIterator.hasNext())
          {
            try
            {
              // Each retry id is decoded by decodeItemId and read at its most recent date.
              mZimbraStore.visitItemById(
                  // FIXME: add filter by sequence and digest
                  itemVisitor, mExceptionReceiver, new MostRecentDateSelector(),
                  decodeItemId(mailbox, retryItemsIterator.next())
              );
            }
            catch (Exception e)
            {
              // A failure on one retry item is only logged so that the remaining retry items are
              // still tried.
              ZELog.powerstore.warn(ZEUtils.exceptionToString(e));
            }
          }
        }
        finally
        {
          // end is in a finally block so the worker threads are joined even if decoding or reading
          // throws.
          multiThreadVisitor.end();
        }
        // Errors recorded by the retry pass can stop the copy here, before the full store walk
        // begins.
        mExceptionReceiver.throwsBlockingErrorIfNeeded();
      }
      // The new map is taken before the store walk, so the resume point saved afterwards is no
      // later than the data actually sent; items changed during the walk are copied again on the
      // next run.
      updatedSequenceMap = new SequenceMap(mBackupExtractorAggregator.getSequenceMap(mailbox.getAccount(), mExceptionReceiver));
      // Live items and dumpster items go through the same filter and visitor, with mThreads
      // controlling parallelism.
      mZimbraStore.visitMultiItems(
          copyItemVisitor,
          mExceptionReceiver,
          new MostRecentDateSelector(),
          filterBySequence,
          new ZimbraId(mailbox.getAccountId()),
          mThreads
      );
      mZimbraStore.visitMultiDumpsterItems(
          copyItemVisitor,
          mExceptionReceiver,
          new MostRecentDateSelector(),
          filterBySequence,
          new ZimbraId(mailbox.getAccountId()),
          mThreads
      );
    }
    catch (Exception e)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      mExceptionReceiver.continueAfterException(
          new MailboxMoveError("data", mailbox, e));
      // Returning the old map keeps the resume point where it was when this copy did not complete.
      updatedSequenceMap = sequenceMap;
    } finally {
      mExceptionReceiver.setTrivialIOAudit(mGlobalTrivialIOAudit);
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
    }
    return updatedSequenceMap;
  }

  private boolean isStageBeforeAccount(Stage stage)
  {
    return isStageBefore(Stage.account, stage);
  }

  /**
   * Returns true only when `before` is in the stage list and comes earlier than `stage`; if
   * `stage` itself is absent its index is -1 and the result is false.
   */
  private boolean isStageBefore(Stage stage, Stage before){
    if (!mStages.contains(before))
    {
      return false;
    }
    // Example: with stages [blobs, account], isStageBefore(account, blobs) compares 0 < 1 and
    // returns true.
    return mStages.indexOf(before) < mStages.indexOf(stage);
  }

  /**
   * Catch-up blob copy run by the account stage. It returns the saved map as is when that map
   * reports isStartSequence, or when partials are ignored and no blobs stage came earlier than
   * account; otherwise it copies what is past the saved point plus the saved failures.
   */
  protected SequenceMap copyMissingBlobs(final Mailbox mailbox, final TrivialIOAudit trivialIOAudit, final ZxPair<String, String> dstVolumeIds)
      throws OperationBlockingError {
    final Pair<SequenceMap, Iterable<String>> partialInfo = getStoreSequence(mailbox);
    if (partialInfo.getFirst().isStartSequence() || (mIgnorePartial && !isStageBeforeAccount(Stage.blobs)))
    {
      return partialInfo.getFirst();
    }
    else
    {
      return copyBlobs(mailbox, partialInfo.getFirst(), partialInfo.getSecond(), trivialIOAudit, dstVolumeIds);
    }
  }

  /**
   * Backup counterpart of copyMissingBlobs, with the same skip rules applied to the backup stage
   * and the backup notes.
   */
  protected SequenceMap copyMissingBackup(final Mailbox mailbox) throws OperationBlockingError {
    final Pair<SequenceMap, Iterable<String>> partialInfo = getBackupSequence(mailbox);
    if (partialInfo.getFirst().isStartSequence() || (mIgnorePartial && !isStageBeforeAccount(Stage.backup)))
    {
      return partialInfo.getFirst();
    }
    else
    {
      return copyBackup(mailbox, partialInfo.getFirst(), partialInfo.getSecond());
    }
  }

  /**
   * Copies backup entries for one mailbox from the backup store and returns the new resume map.
   * Retry items from the notes go first through a thread-limited visitor, then the whole account
   * is walked by the account visitor, which receives the saved map. As in copyBlobs, an unexpected
   * exception is recorded and the input map is returned.
   */
  protected SequenceMap copyBackup(
      final Mailbox mailbox,
      final SequenceMap sequenceMap,
      final Iterable<String> retryItems
  ) throws OperationBlockingError {
    SequenceMap updatedSequenceMap;
    try
    {
      // The settings of this visitor are read back below to build the item visitor, and it is also
      // passed to the account visitor, so both see the same settings.
      CopyBackupVisitor itemVisitor =
          new CopyBackupVisitor(
              mZxLinkStreamProvider,
              mStoreAccessorProvider,
              mDestinationHost,
              mailbox,
              mStatistics,
              mOperationStopper,
              mCheckDigest,
              mOverride,
              mDigests,
              mBackupStore,
              mExceptionReceiver
          );

      UpdateFeedbackOperationVisitor<BackupItem> updateFeedbackOperationItemVisitor =
          new UpdateFeedbackOperationVisitor<BackupItem>(
              mFeedbackProvider,
              100
          );
      CopyBackupItemVisitor copyItemVisitor =
          new CopyBackupItemVisitor(
              itemVisitor.mZxLinkStreamProvider,
              itemVisitor.mStoreAccessorProvider,
              itemVisitor.mDestinationHost,
              itemVisitor.mMailbox,
              itemVisitor.mStatistics,
              itemVisitor.mOperationStopper,
              itemVisitor.mCheckDigest,
              itemVisitor.mOverride,
              itemVisitor.mDigests,
              itemVisitor.mBackupAccessor,
              itemVisitor.mExceptionReceiver
          );
      copyItemVisitor.setChild(updateFeedbackOperationItemVisitor);
      // Takes the item visitor, the plain visitor, the saved map and the thread count, and drives
      // the walk of the whole account.
      CopyBackupAccountVisitor copyAccountVisitor =
          new CopyBackupAccountVisitor(
              mZxLinkStreamProvider,
              mStoreAccessorProvider,
              mDestinationHost,
              mailbox,
              mStatistics,
              mOperationStopper,
              mCheckDigest,
              mOverride,
              mFeedbackProvider,
              mExceptionReceiver,
              mDigests,
              mBackupStore,
              copyItemVisitor,
              itemVisitor,
              sequenceMap,
              mThreads
          );
      Iterator<String> retryItemsIterator = retryItems.iterator();
      // The retry pass runs only when failed backup item ids were saved in the notes.
      if (retryItemsIterator.hasNext())
      {
        BackupMultiThreadVisitor<BackupItem> multiThreadVisitor =
            new BackupMultiThreadVisitor<BackupItem>(
                copyItemVisitor, new ThreadLimiter(mActivityManager, mThreads), mExceptionReceiver, "BackupRetryCopy"
            );
        BackupItemVisitor failedItemVisitor = new BackupItemVisitorProxy(multiThreadVisitor);
        multiThreadVisitor.begin();
        try
        {
          while (retryItemsIterator.hasNext())
          {
            try
            {
              // Backup retries read every stored date of the item, while blob retries read only
              // the most recent one.
              mBackupStore.visitItemById(
                  // FIXME: add filter by sequence and digest
                  failedItemVisitor, mExceptionReceiver, new AllDatesSelector(),
                  decodeItemId(mailbox, retryItemsIterator.next())
              );
            }
            catch (Exception e)
            {
              ZELog.powerstore.warn(ZEUtils.exceptionToString(e));
            }
          }
        }
        finally
        {
          multiThreadVisitor.end();
        }
        mExceptionReceiver.throwsBlockingErrorIfNeeded();
      }
      // Taken before the account walk, for the same reason as in copyBlobs.
      updatedSequenceMap = new SequenceMap(mBackupExtractorAggregator.getSequenceMap(mailbox.getAccount(), mExceptionReceiver));
      // An account absent from the backup store is not treated as an error by this call.
      mBackupStore.visitAccountByIdIgnoreNotFound(
          // FIXME: add filter by sequence
          copyAccountVisitor, mExceptionReceiver, new AllDatesSelector(),
          new ZimbraId(mailbox.getAccountId())
      );
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
    }catch (OperationBlockingError e){
      throw e;
    }
    catch (Exception e)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      mExceptionReceiver.continueAfterException(
          new MailboxMoveError("data", mailbox, e)
      );
      updatedSequenceMap = sequenceMap;
    }
    finally
    {
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
    }
    return updatedSequenceMap;
  }

  /**
   * The three short overloads fill in no column names and sequence 0.
   */
  public static String buildQuery(final Mailbox mailbox, final String table, final int type)
  {
    return buildQuery(mailbox, table, type, 0);
  }

  public static String buildQuery(final Mailbox mailbox, final String table, final int type, final int sequence)
  {
    return buildQuery(mailbox, table, type, null, sequence);
  }

  public static String buildQuery(final Mailbox mailbox, final String table, final int type, final String[] names)
  {
    return buildQuery(mailbox, table, type, names, 0);
  }

  /**
   * Builds SQL for one mailbox table. Names that do not start with "zimbra." are prefixed with the
   * mailbox's schema group, so table mail_item in group 3 becomes mboxgroup3.mail_item. Every
   * query except TABLE_QUERY_COLUMNS and TABLE_INSERT filters on a mailbox or account id passed as
   * a ? parameter; a switch case with no matching return falls into the next case.
   */
  @SuppressWarnings("checkstyle:FallThrough")
  public static String buildQuery(final Mailbox mailbox, final String table, final int type, final String[] names, final int sequence)
  {
    String name = table;
    boolean zimbraNameSpace = table.startsWith("zimbra.");
    if(!zimbraNameSpace)
    {
      name = "mboxgroup" + mailbox.getSchemaGroupId() + "." + table;
    }
    switch (type)
    {
      case TABLE_QUERY:
        if (table.equals("zimbra.mailbox"))
        {
          // zimbra.mailbox is keyed by id, not by mailbox_id as the group tables are.
          return String.format("SELECT * FROM zimbra.mailbox WHERE id = ? ");
        }
        else
        {
          return String.format("SELECT * FROM %s WHERE mailbox_id = ? ", name);
        }

      // Counts blob-bearing rows, those with a non-null blob_digest, together with their size,
      // adding matching revision rows; the result has two ? parameters, both taking the mailbox
      // id.
      case TABLE_COUNT_BLOBS:
        if (table.startsWith("mail_item"))
        {
          // The revision table is derived from the prefixed name: mboxgroup3.mail_item_dumpster
          // becomes mboxgroup3.revision_dumpster.
          String revisionTable = name.replace("mail_item", "revision");
          // A positive sequence limits both counts to rows with mod_content at or above it; with 0
          // all rows are counted.
          if (sequence > 0)
          {
            return String.format(
                "SELECT count_items_table.inner_items_count+count_revisions_table.revisions_count AS items_count," +
                "count_items_table.items_size+count_revisions_table.revisions_size AS size " +
                "FROM (" +
                "SELECT COUNT(*) AS inner_items_count,COALESCE(SUM(i.size),0) AS items_size " +
                "FROM %s AS i " +
                "WHERE i.mailbox_id = ? AND i.blob_digest IS NOT NULL AND i.mod_content >= %d) AS count_items_table, " +
                "(" +
                "SELECT COUNT(*) AS revisions_count, COALESCE(SUM(r.size),0) AS revisions_size " +
                "FROM %s AS r " +
                "WHERE r.mailbox_id = ? AND r.blob_digest IS NOT NULL AND r.mod_content >= %d" +
                ") AS count_revisions_table",
                name, sequence, revisionTable, sequence
            );
          }
          else
          {
            return String.format(
              "SELECT count_items_table.inner_items_count+count_revisions_table.revisions_count AS items_count," +
              "count_items_table.items_size+count_revisions_table.revisions_size AS size "+
              "FROM (" +
              "SELECT COUNT(*) AS inner_items_count,COALESCE(SUM(i.size),0) AS items_size " +
              "FROM %s AS i WHERE i.mailbox_id = ? AND i.blob_digest IS NOT NULL) AS count_items_table, " +
              "(" +
              "SELECT COUNT(*) AS revisions_count, COALESCE(SUM(r.size),0) AS revisions_size " +
              "FROM %s AS r WHERE r.mailbox_id = ? AND r.blob_digest IS NOT NULL" +
              ") AS count_revisions_table",
              name, revisionTable
            );
          }
        }
        // Tables not starting with mail_item have no blob count and get an empty query.
        return "";

      case TABLE_COUNT_ITEMS:
        if (table.equals("zimbra.mailbox"))
        {
          // The group id is written into the SQL text, while the mailbox id stays a parameter.
          return String.format(
              "SELECT COUNT(*) AS items_count FROM zimbra.mailbox WHERE id = ? AND group_id = %d", mailbox.getSchemaGroupId()
          );
        }
        else
        {
          return String.format("SELECT COUNT(*) AS items_count FROM %s WHERE mailbox_id = ? ", name);
        }
      // Mailbox id 0 is used to read a table's column metadata; the query has no parameter.
      case TABLE_QUERY_COLUMNS:
        if (table.equals("zimbra.mailbox"))
        {
          return "SELECT * FROM zimbra.mailbox WHERE id = 0";
        }
        else
        {
          return String.format("SELECT * FROM %s WHERE mailbox_id = 0", name);
        }

      case TABLE_INSERT:
        String sql;
        if (table.equals("zimbra.mailbox"))
        {
          sql = "INSERT INTO zimbra.mailbox (";
        }
        else
        {
          sql = String.format("INSERT INTO %s (", name);
        }
        String values = ") VALUES (";
        // Null names are skipped. Example: names [a, null, b] for mail_item in group 3 give
        // "INSERT INTO mboxgroup3.mail_item (a,b) VALUES (?,?)"; all nulls give empty lists in
        // both parentheses.
        for (int i = 0; i < names.length; i++)
        {
          if (names[i] == null)
          {
            continue;
          }
          // A comma goes in only once at least one value has been added, detected by the values
          // text no longer ending in "(".
          if (!values.endsWith("("))
          {
            sql += ",";
            values += ",";
          }
          sql = sql + names[i];
          values += "?";
        }
        return sql + values + ")";

      // Chat tables are keyed by account id fields, and the message, muted and cleared tables are
      // also limited to the chat target type; any other table is deleted by mailbox_id.
      case TABLE_DELETE:
        switch (table)
        {
          case "zimbra.mailbox" :
            return String.format(
                "DELETE FROM zimbra.mailbox where id = ? AND group_id = %d",
                mailbox.getSchemaGroupId()
            );

          case "chat.MESSAGE" :
            return "DELETE FROM chat.MESSAGE WHERE SENDER = ? AND TARGET_TYPE = " +
            		TargetType.toShort(TargetType.Chat);

          case "chat.MESSAGE_READ" :
            return "DELETE FROM chat.MESSAGE_READ WHERE DESTINATION = ?";

          case "chat.USER_ROOM_JOIN" :
            return "DELETE FROM chat.USER_ROOM_JOIN WHERE ACCOUNT_ID = ?";

          case "chat.USERV3" :
            return "DELETE FROM chat.USERV3 WHERE ID = ?";
          
          case "chat.MUTED_CONVERSATION" :
            return "DELETE FROM chat.MUTED_CONVERSATION WHERE USER_ID = ? AND TARGET_TYPE = " +
                TargetType.toShort(TargetType.Chat);
          
          case "chat.CLEARED_CONVERSATION" :
            return "DELETE FROM chat.CLEARED_CONVERSATION WHERE USER_ID = ? AND TARGET_TYPE = " +
                TargetType.toShort(TargetType.Chat);

          default:
            return String.format(
                "DELETE FROM %s where mailbox_id = ? ",
                name
            );
        }

      // Unknown type values give an empty string rather than an exception.
      default:
        return "";
    }
  }

  /**
   * Copies the rows of the sTABLES entry at index for one mailbox to the destination through
   * copyTable, counting them in the main DB statistics. A table with no rows for the mailbox
   * returns without opening a remote connection.
   */
  protected void copyZimbraTable(
      Mailbox mailbox, int index, Connection connection, String dstVolumeId
  ) throws StoppedByUserError, MailboxMoveError {
    PreparedStatement stmt = null;
    ResultSet rs = null;

    mOperationStopper.checkIfOperationIsStopping();
    try
    {
      String table = MailboxManagerImp.sTABLES[index];
      // The default sequence 0 gives the plain select of all rows for the mailbox id.
      String sql = MailboxMoveOperation.buildQuery(mailbox, table, TABLE_QUERY);
      stmt = connection.prepareStatement(sql);
      stmt.setInt(1, mailbox.getId());
      ZELog.powerstore.debug("sqlSelect: " + stmt.toString());
      rs = stmt.executeQuery();
      // This advances the result set to the first row, which copyTable expects: it reads the
      // current row before calling next again.
      if (!rs.next())
      {
        return;
      }
      Optional<String> volumeId = Optional.empty();
      // Only item and revision tables carry a blob volume column, so only they are sent the
      // destination blob volume id.
      if ("mail_item".equalsIgnoreCase(table) ||
          "mail_item_dumpster".equalsIgnoreCase(table) ||
          "revision".equalsIgnoreCase(table) ||
          "revision_dumpster".equalsIgnoreCase(table))
      {
        volumeId = Optional.of(dstVolumeId);
      }

      // The anonymous handler maps copyTable's success and error reports onto the main DB
      // counters.
      copyTable(mailbox, rs, table, "MailboxMoveUpdateTable", Optional.empty(), volumeId, new StatisticsHandler() {
        @Override
        public void success() {
          mStatistics.incrementMovedDB(1);
        }

        @Override
        public void success(int delta) {
          mStatistics.incrementMovedDB(delta);
        }

        @Override
        public void error() {
          mStatistics.incrementErrorDB();
        }

        @Override
        public void error(int delta) {
          mStatistics.incrementErrorDB(delta);
        }
      });
    }
    catch (final MailboxMoveError error){
      throw error;
    }
    catch (Exception e)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      throw new MailboxMoveError("db", mailbox, e.getMessage());
    }
    finally
    {
      DbUtils.closeQuietly(stmt);
      DbUtils.closeQuietly(rs);
    }
  }

  /**
   * Streams every row of a result set to one remote action on the destination and checks that the
   * destination applied all of them. rs must already be on its first row. The header lists each
   * column with its base type plus an extra boolean column; each row follows as a JSON array. The
   * reply must be ok and its "result" must equal the number of rows sent, otherwise a
   * MailboxMoveError is thrown after reporting to stats.
   */
  protected void copyTable(
      final Mailbox mailbox, final ResultSet rs, final String table, final String remoteAction, final Optional<Integer> databaseVersion, final Optional<String> dstVolumeId, final StatisticsHandler stats)
      throws StoppedByUserError, MailboxMoveError {
    mOperationStopper.checkIfOperationIsStopping();
    try{
      // The destination store list is used below to map volume ids of centralized stores.
      final Collection<StoreDescriptor> destinationStores = mServerConfig.getStores(mProvisioning.getServerByName(mDestinationHost));
      // One connection per table copy; it is closed in the inner finally on success and on
      // failure.
      final ZELinkStream stream = MailboxMoveOperation.connect(mZxLinkStreamProvider, mDestinationHost);
      final ResultSetMetaData resultSetMetaData = rs.getMetaData();
      ZELog.powerstore.debug("tablename " + table);
      JSONObject request = new JSONObject();
      // JDBC column indexes start at 1, so locatorField holds i - 1 to match the zero-based JSON
      // row.
      int columns = resultSetMetaData.getColumnCount();
      request.put("zxlink", "true");
      request.put("module", "ZxPowerstore");
      request.put("action", remoteAction);
      request.put("accountId", mailbox.getAccountId());
      request.put("table", table);
      // volumeId and databaseVersion are sent only when the caller supplied them; Zimbra item
      // tables send a volume, Drive, chat and auth tables send their schema version.
      if(dstVolumeId.hasValue())
      {
        request.put("volumeId", dstVolumeId.getValue());
      }
      if(databaseVersion.hasValue())
      {
        request.put("databaseVersion", databaseVersion.getValue());
      }
      try
      {
        // Stays -1 when no column is the volume field, which turns off volume mapping for this
        // table.
        int locatorField = -1;
        JSONArray jsonColumns = new JSONArray();
        for (int i = 1; i <= columns; ++i)
        {
          mOperationStopper.checkIfOperationIsStopping();
          JSONObject json = new JSONObject();
          final String name = resultSetMetaData.getColumnName(i);
          json.put("name", name);
          json.put("type", JsonUtils.getBaseType(resultSetMetaData.getColumnType(i)));
          jsonColumns.put(json);
          // The volume column is matched case-insensitively by the store manager's volume field
          // name or by VOLUME_ID, so both spellings are mapped.
          if(name.equalsIgnoreCase(StoreManagerConst.getVolumeField()) || name.equalsIgnoreCase("VOLUME_ID"))
          {
            locatorField = i - 1;
          }
        }
        {
          // The extra trailing column flags rows whose volume was mapped to a centralized
          // destination store; it is always the last entry of jsonColumns.
          JSONObject json = new JSONObject();
          json.put("name", "jalretia_store_centralized");
          json.put("type", java.sql.Types.BOOLEAN);
          jsonColumns.put(json);
        }

        request.put("columns", jsonColumns);
        stream.writeHeader(request);
        int lines = 0;
        boolean first = true;
        // The first pass sends the row the caller already positioned on; later passes advance the
        // result set.
        while (first || rs.next())
        {
          // Each row counts as one processed IO for the exception receiver's error ratio.
          mExceptionReceiver.addProcessedIO(1);
          first = false;
          try
          {
            ++lines;
            JSONArray row = JsonUtils.toJson(rs);
            // The mapping is skipped when the row is shorter than the volume index or the volume
            // value is null.
            if(locatorField != -1 && locatorField < row.length() && !row.isNull(locatorField))
            {
              // Only when the source volume belongs to a centralized store is its volume id
              // replaced.
              final StoreAccessor sourceStoreAccessor = mStoreAccessorProvider.get(row.getString(locatorField));
              if(sourceStoreAccessor.isCentralizedStore()) {
                final StoreDescriptor sourcesStoreDescriptor = sourceStoreAccessor.getStoreDescriptor();
                final Container strippedVolumeId = sourcesStoreDescriptor.getContainerStripped();
                for(final StoreDescriptor sd : destinationStores)
                {
                  // The first centralized destination store with the same stripped container wins;
                  // its volume id replaces the source id and the trailing flag is set to true.
                  if(sd.isCentralized() && sd.getContainerStripped().equals(strippedVolumeId))
                  {
                    row.set(locatorField, sd.getVolumeId());
                    row.set(jsonColumns.length() - 1, true);
                    break;
                  }
                }
              }
            }
            // Rows go out one by one as JSON text on channel 0.
            stream.writeStream(0, row.toString().getBytes());
          }
          catch (final IOException | JSONException e)
          {
            ZELog.powerstore.err(ZEUtils.exceptionToString(e));
            // A row that cannot be encoded or written counts as a single error and stops the copy
            // of the whole table.
            stats.error();
            throw new MailboxMoveError("db", mailbox,
                "Error processing table " + table + " row " + lines + e.getMessage());
          }
          finally
          {
            mFeedbackProvider.update();
          }
        }
        // Ends the row data so the destination can reply.
        stream.writeEndOfPacket();
        if (!stream.readPacket())
        {
          ZELog.powerstore.err("Unable to read " + remoteAction + " reply from " + mDestinationHost);
        }
        JSONObject result = stream.getJSON();
        // A reply without ok true counts one error and is turned into an exception built from the
        // remote error.
        if (!result.optBoolean("ok", false))
        {
          stats.error();
          throw ZEUtils.buildRemoteException(result, mDestinationHost);
        }

        // Example: 10 rows sent and a result of 8 give delta 2, so error(2) is reported and the
        // table copy fails; only a delta of 0 reports success(n).
        int n = result.getInt("result");
        int delta = lines-n;
        if(delta != 0)
        {
          stats.error(delta);
          throw new MailboxMoveError("db", mailbox,
              "Error processing db item for table " + table + ": updated " + n + " lines on " + lines);
        }
        stats.success(n);
      }
      finally
      {
        // Writes end of packet again and disconnects on every exit path, also after a failure
        // part-way through the rows.
        stream.writeEndOfPacket();
        MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
        mFeedbackProvider.update();
      }
    }
    catch (MailboxMoveError error){
      throw error;
    }
    catch (Exception e)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      throw new MailboxMoveError("db", mailbox, e.getMessage());
    }
  }

  /**
   * Copies all database data of one mailbox: each Zimbra table in sTABLES order, then Drive, chat
   * and auth tables. The exception receiver is consulted after every Zimbra table, so recorded
   * errors can stop the copy between tables.
   */
  protected void copyDB(final Mailbox mailbox, final ZxPair<String, String> dstVolumeIds)
      throws OperationBlockingError, MailboxMoveError {
    Connection connection = null;
    try
    {
      connection = mConnectionProvider.getConnection();
      // The local connection is closed before the Drive, chat and auth copies, which open their
      // own connections.
      for (int i = 0; i < MailboxManagerImp.sTABLES.length; ++i)
      {
        copyZimbraTable(mailbox, i, connection, dstVolumeIds.first());
        mExceptionReceiver.throwsBlockingErrorIfNeeded();
      }
    }
    catch (final UnableToObtainDBConnectionException e)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      throw new MailboxMoveError("db", mailbox, e.getMessage());
    }
    finally
    {
      DatabaseAccessor.quietClose(connection);
    }
    // The Drive copy receives both volume ids but uses only the second, for the revision table.
    copyDriveDatabase(mailbox, dstVolumeIds);
    copyChatDatabase(mailbox);
    copyAuthDatabase(mailbox);
  }

  /**
   * Copies the auth tables of the account (credentials, tokens, trusted devices, audit log, OTP
   * and static OTP codes) in that order over one auth DB connection. Every table goes to
   * MailboxMoveUpdateAuthTable with the auth schema version, and all of them share one set of auth
   * counters.
   */
  private void copyAuthDatabase(Mailbox mailbox) throws MailboxMoveError {
    String accountId = mailbox.getAccountId();
      StatisticsHandler statisticsHandler = new StatisticsHandler() {
        @Override
        public void success() {
          mStatistics.incrementMovedAuthDB();
        }

        @Override
        public void success(int delta) {
          mStatistics.incrementMovedAuthDB(delta);
        }

        @Override
        public void error() {
          mStatistics.incrementErrorAuthDB();
        }

        @Override
        public void error(int delta) {
          mStatistics.incrementErrorAuthDB(delta);
        }
      };

    try {
      // The version is read once and sent with every auth table, so the destination can read the
      // rows in that schema.
      int dbVersion = authDbStatements.getDBVersion();
      // Any copyTable failure inside these callbacks propagates and stops the auth copy at that
      // table.
      authDbStatements.withConnection(dbConnection -> {
        authDbStatements.copyCredentials(
            dbConnection, accountId, (rs, c) -> {
              copyTable(
                  mailbox, rs.getResultSet(), "auth.credential", "MailboxMoveUpdateAuthTable",
                  Optional.of(dbVersion),
                  Optional.empty(),
                  statisticsHandler
              );
              return null;
            }
        );
        authDbStatements.copyTokens(
            dbConnection, accountId, (rs, c) -> {
              copyTable(
                  mailbox, rs.getResultSet(), "auth.token", "MailboxMoveUpdateAuthTable",
                  Optional.of(dbVersion),
                  Optional.empty(),
                  statisticsHandler
              );
              return null;
            }
        );
        authDbStatements.copyTrustedDevices(
            dbConnection, accountId, (rs, c) -> {
              copyTable(
                  mailbox, rs.getResultSet(), "auth.trusted_device", "MailboxMoveUpdateAuthTable",
                  Optional.of(dbVersion),
                  Optional.empty(),
                  statisticsHandler
              );
              return null;
            }
        );
        authDbStatements.copyAuditLog(
            dbConnection, accountId, (rs, c) -> {
              copyTable(
                  mailbox, rs.getResultSet(), "auth.audit", "MailboxMoveUpdateAuthTable",
                  Optional.of(dbVersion),
                  Optional.empty(),
                  statisticsHandler
              );
              return null;
            }
        );
        authDbStatements.copyOtp(
            dbConnection, accountId, (rs, c) -> {
              copyTable(
                  mailbox, rs.getResultSet(), "auth.otp", "MailboxMoveUpdateAuthTable",
                  Optional.of(dbVersion),
                  Optional.empty(),
                  statisticsHandler
              );
              return null;
            }
        );
        authDbStatements.copyStaticOtpCode(
            dbConnection, accountId, (rs, c) -> {
              copyTable(
                  mailbox, rs.getResultSet(), "auth.static_otp_code", "MailboxMoveUpdateAuthTable",
                  Optional.of(dbVersion),
                  Optional.empty(),
                  statisticsHandler
              );
              return null;
            }
        );
        return null;
      });
    } catch (SQLException e) {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      throw new MailboxMoveError("db", mailbox, e.getMessage());
    }
  }

  /**
   * Copies every Drive table of the account's Drive user to MailboxMoveUpdateDriveTable with the
   * Drive schema version. Errors from copyTable inside a callback are recorded and the next table
   * proceeds, while SQL errors from reading a table abort with a MailboxMoveError.
   */
  private void copyDriveDatabase(final Mailbox mailbox, final ZxPair<String, String> dstVolumeIds)
      throws MailboxMoveError, OperationBlockingError {
    DriveUser driveUser = mDriveUserFactory.createFromZimbraAccount(mailbox.getAccount());
    DbHelper.DbConnection driveConnection = null;
    try
    {
      driveConnection = mDriveStatements.beginConnection();

      // The exception receiver is consulted after each table, so recorded errors can stop the copy
      // between tables.
      for (String table : DriveStatements.sTABLES)
      {
        try
        {
          Optional<String> volumeId = Optional.empty();
          // Only DRIVE.REVISION carries a blob volume, so only it gets the destination Drive
          // volume id.
          if("DRIVE.REVISION".equalsIgnoreCase(table))
          {
            volumeId = Optional.of(dstVolumeIds.second());
          }
          final Optional<String> finalVolumeId = volumeId;
          // Sequence 0 asks for all rows of the table for this user.
          mDriveStatements.copyTable(driveConnection, table, driveUser, 0L,(rs, connection1) -> {
            try
            {
              copyTable(
                      mailbox,
                      rs.getResultSet(),
                      table,
                      "MailboxMoveUpdateDriveTable",
                      Optional.of(mDriveStatements.getDatabaseVersion()),
                      finalVolumeId,
                      new StatisticsHandler()
                      {
                        @Override
                        public void success()
                        {
                          mStatistics.incrementMovedDriveDB();
                        }

                        @Override
                        public void success(int delta)
                        {
                          mStatistics.incrementMovedDriveDB(delta);
                        }

                        @Override
                        public void error()
                        {
                          mStatistics.incrementErrorDriveDB();
                        }

                        @Override
                        public void error(int delta)
                        {
                          mStatistics.incrementErrorDriveDB(delta);
                        }
                      });
            }
            catch (final Exception e1)
            {
              // Recording instead of rethrowing lets the remaining Drive tables be copied.
              mExceptionReceiver.continueAfterException(e1);
            }
            return null;
          });
        }
        catch (final SQLException e)
        {
          ZELog.powerstore.err(ZEUtils.exceptionToString(e));
          throw new MailboxMoveError("db", mailbox, e.getMessage());
        }
        mExceptionReceiver.throwsBlockingErrorIfNeeded();
      }
    }
    catch (final SQLException e)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      throw new MailboxMoveError("db", mailbox, e.getMessage());
    }
    finally
    {
      ZEUtils.closeQuietly(driveConnection);
    }
  }

  /**
   * Copies the account's chat rows from six tables in a fixed order to MailboxMoveUpdateChatTable.
   * It returns without copying when the chat schema version is below 5 or cannot be read. Each
   * table's copy errors are recorded so the next table still runs; SQL errors abort with a
   * MailboxMoveError.
   */
  private void copyChatDatabase(Mailbox mailbox) throws MailboxMoveError {
    try
    {
      // Example: a version of 4 skips the chat copy entirely, while 5 or more copies the tables.
      if(mChatDbHandler.getDatabaseInfo().getVersion() < 5)
      {
        return;
      }
    }
    catch (Exception e)
    {
      // A failure to read the version is treated like an old schema and skips the copy silently.
      return;
    }

    DbHelper.DbConnection chatConnection = null;
    try
    {
      StatisticsHandler chatStatisticsHandler = new StatisticsHandler() {
        @Override
        public void success() {
          mStatistics.incrementMovedChatDB();
        }

        @Override
        public void success(int delta) {
          mStatistics.incrementMovedChatDB(delta);
        }

        @Override
        public void error() {
          mStatistics.incrementErrorChatDB();
        }

        @Override
        public void error(int delta) {
          mStatistics.incrementErrorChatDB(delta);
        }
      };
      chatConnection = mChatDbHelper.beginConnection();
      // Only messages sent by the account with the chat target type are moved.
      mChatDbHelper.query(
          chatConnection,
          "SELECT * from chat.MESSAGE where sender = ? AND target_type = " + TargetType.toShort(TargetType.Chat),
          preparedStatement -> {
            // The single parameter is the account id.
            preparedStatement.setString(1, mailbox.getAccountId());
            return 2;
          }, (rs, connection12) -> {
            try
            {
              copyTable(
                  mailbox,
                  rs.getResultSet(),
                  "chat.MESSAGE",
                  "MailboxMoveUpdateChatTable",
                  Optional.of(mChatDbHandler.getDatabaseInfo().getVersion()),
                  Optional.empty(),
                  chatStatisticsHandler
              );
            }
            catch (final Exception e1)
            {
              mExceptionReceiver.continueAfterException(e1);
            }
            return null;
          }
      );

      // Read markers are selected by destination equal to the account id.
      mChatDbHelper.query(chatConnection, "SELECT * from chat.MESSAGE_READ where destination = ?",
          preparedStatement -> {
            preparedStatement.setString(1, mailbox.getAccountId());
            return 2;
          }, (rs, connection13) -> {
            try
            {
              copyTable(mailbox,
                  rs.getResultSet(),
                  "chat.MESSAGE_READ",
                  "MailboxMoveUpdateChatTable",
                  Optional.of(mChatDbHandler.getDatabaseInfo().getVersion()),
                  Optional.empty(),
                  chatStatisticsHandler
                  );
            }
            catch (final Exception e1)
            {
              mExceptionReceiver.continueAfterException(e1);
            }
            return null;
          }
      );

      // Only the room address column is selected for room memberships.
      mChatDbHelper.query(chatConnection, "SELECT ROOM_ADDRESS FROM chat.USER_ROOM_JOIN WHERE ACCOUNT_ID=?",
          preparedStatement -> {
            preparedStatement.setString(1, mailbox.getAccountId());
            return 2;
          }, (rs, connection14) -> {
            try
            {
              copyTable(
                  mailbox,
                  rs.getResultSet(),
                  "chat.USER_ROOM_JOIN",
                  "MailboxMoveUpdateChatTable",
                  Optional.of(mChatDbHandler.getDatabaseInfo().getVersion()),
                  Optional.empty(),
                  chatStatisticsHandler
              );
            }
            catch (final Exception e1)
            {
              mExceptionReceiver.continueAfterException(e1);
            }
            return null;
          }
      );

      // Only the listed user columns are sent, so the destination receives just those fields.
      mChatDbHelper.query(chatConnection, "SELECT  USERV3.ID, USERV3.LAST_SEEN, USERV3.STATUS_MESSAGE, USERV3.IMAGE_UPDATE, USERV3.HASH , USERV3.IMAGE FROM chat.USERV3 WHERE USERV3.ID = ? ",
          preparedStatement -> {
            preparedStatement.setString(1, mailbox.getAccountId());
            return 2;
          },
          (rs, connection15) -> {
            try
            {
              copyTable(mailbox, rs.getResultSet(), "chat.USERV3", "MailboxMoveUpdateChatTable",
                  Optional.of(mChatDbHandler.getDatabaseInfo().getVersion()), Optional.empty(), chatStatisticsHandler);
            }
            catch (final Exception e1)
            {
              mExceptionReceiver.continueAfterException(e1);
            }
            return null;
          }
      );
      
      // Muted and cleared conversations are limited to the chat target type, matching the delete
      // queries in buildQuery.
      mChatDbHelper.query(chatConnection,
          "SELECT * from chat.MUTED_CONVERSATION where user_id = ? AND target_type = " + TargetType.toShort(TargetType.Chat),
          preparedStatement -> {
            preparedStatement.setString(1, mailbox.getAccountId());
            return 2;
          },
          (rs, connection16) -> {
            try
            {
              copyTable(mailbox, rs.getResultSet(), "chat.MUTED_CONVERSATION", "MailboxMoveUpdateChatTable",
                  Optional.of(mChatDbHandler.getDatabaseInfo().getVersion()), Optional.empty(), chatStatisticsHandler);
            }
            catch (final Exception e1)
            {
              mExceptionReceiver.continueAfterException(e1);
            }
            return null;
          }
      );

      mChatDbHelper.query(chatConnection,
          "SELECT * from chat.CLEARED_CONVERSATION where user_id = ? AND target_type = " + TargetType.toShort(TargetType.Chat),
          preparedStatement -> {
            preparedStatement.setString(1, mailbox.getAccountId());
            return 2;
          },
          (rs, connection16) -> {
            try
            {
              copyTable(mailbox, rs.getResultSet(), "chat.CLEARED_CONVERSATION", "MailboxMoveUpdateChatTable",
                  Optional.of(mChatDbHandler.getDatabaseInfo().getVersion()), Optional.empty(), chatStatisticsHandler);
            }
            catch (final Exception e1)
            {
              mExceptionReceiver.continueAfterException(e1);
            }
            return null;
          }
      );
    }
    catch (SQLException e)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      throw new MailboxMoveError("db", mailbox, e.getMessage());
    }
    finally
    {
      ZEUtils.closeQuietly(chatConnection);
    }
  }

  /**
   * Asks the destination to update the account's host in LDAP, sending the account status to apply
   * and whether a local mailbox exists. Local provisioning caches are flushed first so the account
   * data used is current. Any failure, local or remote, becomes a MailboxMoveError in the account
   * category.
   */
  protected void updateAccountHost(
      Account account, AccountStatus status, Mailbox mailbox) throws StoppedByUserError, MailboxMoveError
  {
    mOperationStopper.checkIfOperationIsStopping();
    // All five cache types are flushed with a null key.
    mProvisioning.flushCache(CacheEntryType.domain, null);
    mProvisioning.flushCache(CacheEntryType.account, null);
    mProvisioning.flushCache(CacheEntryType.cos, null);
    mProvisioning.flushCache(CacheEntryType.server, null);
    mProvisioning.flushCache(CacheEntryType.group, null);
    JSONObject request = new JSONObject();
    request.put("zxlink", "true");
    request.put("module", "ZxPowerstore");
    request.put("action", "MailboxMoveUpdateLdap");
    request.put("hostname", mDestinationHost);
    request.put("accountId", account.getId());
    request.put("status", status.toString());
    // The destination receives false when the account has no mailbox here.
    request.put("hasMailbox", Objects.nonNull(mailbox));
    try
    {
      ZELinkStream stream = MailboxMoveOperation.connect(mZxLinkStreamProvider, mDestinationHost);
      try
      {
        stream.writeHeader(request);
        stream.flush();
        // A missing reply is logged; the JSON read below then decides the outcome.
        if (!stream.readPacket())
        {
          ZELog.powerstore.err("Unable to read MailboxMoveUpdateLdap reply from " + mDestinationHost);
          MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
        }
        JSONObject result = stream.getJSON();
        if (!result.optBoolean("ok", false))
        {
          // A reply without ok true is rethrown as the remote error and wrapped by the outer
          // handler.
          throw ZEUtils.buildRemoteException(result, mDestinationHost);
        }
      }
      finally
      {
        // End of packet and disconnect run whether or not the remote reported success.
        stream.writeEndOfPacket();
        MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
      }
    }
    catch (Exception e)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      throw new MailboxMoveError("account", account, "Error flushing cache" + e.getMessage());
    }
  }

  /**
   * Sends a JSON dump of the account's chat data to MailboxMoveStoreChat. Unlike the table copies,
   * any failure here is wrapped straight into an OperationBlockingError, which stops the whole
   * operation.
   */
  protected void copyChat(final Account account)
      throws OperationBlockingError
  {
    mOperationStopper.checkIfOperationIsStopping();
    try
    {
      mExceptionReceiver.addProcessedIO(1);
      JSONObject request = new JSONObject();
      request.put("zxlink", "true");
      request.put("module", "ZxPowerstore");
      request.put("action", "MailboxMoveStoreChat");
      request.put("accountId", account.getId());
      // The dump is taken with a second argument of true and embedded in the request header.
      request.put("chat", mChatBackupHelper.dumpToJson(account, true));
      ZELinkStream stream = MailboxMoveOperation.connect(mZxLinkStreamProvider, mDestinationHost);
      try
      {
        stream.writeHeader(request);
        stream.flush();
        if (!stream.readPacket())
        {
          ZELog.powerstore.err("Unable to read MailboxMoveStoreChat reply from " + mDestinationHost);
          MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
        }
        JSONObject result = stream.getJSON();
        if (!result.optBoolean("ok", false))
        {
          throw ZEUtils.buildRemoteException(result, mDestinationHost);
        }
      }
      finally
      {
        stream.writeEndOfPacket();
        MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
      }
    }
    catch (Exception e)
    {
      MailboxMoveError error = new MailboxMoveError("chat_db", account, e.getMessage());
      ZELog.powerstore.err("Error copy chat db " + ZEUtils.exceptionToString(e));
      throw new OperationBlockingError(getOperationInfo(), error);
    }
  }

  /**
   * Opens a ZxLink stream to the host and applies the default timeout; every remote call in the
   * operation obtains its stream here.
   */
  protected static ZELinkStream connect(ZxLinkStreamProvider zxLinkStreamProvider, String host) throws ZxError
  {
    ZELog.powerstore.debug("Connecting to " + host);
    ZELinkStream stream = zxLinkStreamProvider.getStreamTo(host);
    stream.setDefaultTimeout();
    ZELog.powerstore.debug("Connected to " + host);
    return stream;
  }

  /**
   * Streams are handed back to the provider that opened them.
   */
  protected static void disconnect(ZxLinkStreamProvider zxLinkStreamProvider, ZELinkStream stream)
  {
    zxLinkStreamProvider.close(stream);
  }

  /**
   * Holds the totals found for one account during the count phase; all fields start at 0, so an
   * account without a mailbox contributes nothing.
   */
  private static class Counts
  {
    public long items;
    public long blobs;
    public long blobsSize;
    public long driveDb;
    public long driveCount;
    public long driveSize;

    public Counts()
    {
      items = blobs = blobsSize = driveCount = driveSize = 0;
      driveCount = driveDb = 0;
    }
  }

  /**
   * Counts all Zimbra rows of the mailbox and its blobs with their total size, limited to blobs at
   * or past sequence when it is positive. Items come from one UNION ALL of per-table counts; blobs
   * from the mail_item and mail_item_dumpster blob queries. SQL errors are recorded and the counts
   * read so far are returned, unless the exception receiver then blocks.
   */
  private Counts countZimbraItemsAndBlobs(Mailbox mailbox, final int sequence) throws OperationBlockingError
  {
    Connection connection = mConnectionProvider.getConnection();
    PreparedStatement stmtCountItems = null;
    PreparedStatement stmtCountBlobs = null;
    ResultSet rsCountItems = null;
    ResultSet rsCountBlobs = null;
    Counts results = new Counts();
    int mailItemIndex = -1;
    int mailItemDumpsterIndex = -1;
    try
    {
      // Example with tables t1 and t2: "SELECT SUM(items_count) FROM (<count t1> UNION ALL <count
      // t2>) AS counting_all_items".
      String sqlCountItems = "SELECT SUM(items_count) FROM (";
      for (int i = 0; i < MailboxManagerImp.sTABLES.length; ++i)
      {
        String table = MailboxManagerImp.sTABLES[i];
        sqlCountItems +=
            MailboxMoveOperation.buildQuery(mailbox, table, TABLE_COUNT_ITEMS);
        // No UNION ALL after the last table, so the derived table closes cleanly.
        if (i < MailboxManagerImp.sTABLES.length - 1)
        {
          sqlCountItems += " UNION ALL ";
        }

        // The blob query needs both mail_item and mail_item_dumpster among sTABLES, since both
        // indexes start at -1.
        if (table.equalsIgnoreCase("mail_item"))
        {
          mailItemIndex = i;
        }
        else if (table.equalsIgnoreCase("mail_item_dumpster"))
        {
          mailItemDumpsterIndex = i;
        }
      }
      sqlCountItems += ") AS counting_all_items";

      // Two blob queries of two parameters each give the four parameters set below.
      String sqlCountBlobs = "SELECT SUM(items_count),sum(size) FROM (";
      sqlCountBlobs += MailboxMoveOperation.buildQuery(
          mailbox,
          MailboxManagerImp.sTABLES[mailItemIndex],
          TABLE_COUNT_BLOBS,
          sequence
      );
      sqlCountBlobs += " UNION ALL ";
      sqlCountBlobs += MailboxMoveOperation.buildQuery(
          mailbox,
          MailboxManagerImp.sTABLES[mailItemDumpsterIndex],
          TABLE_COUNT_BLOBS,
          sequence
      );

      sqlCountBlobs += ") AS counting_all_blobs";

      stmtCountItems = connection.prepareStatement(sqlCountItems);
      stmtCountBlobs = connection.prepareStatement(sqlCountBlobs);
      // Each per-table count query has exactly one parameter, so parameter i + 1 belongs to table
      // i.
      for (int i = 0; i < MailboxManagerImp.sTABLES.length; ++i)
      {
        stmtCountItems.setInt(i + 1, mailbox.getId());
      }

      // Parameters 1 and 2 belong to the mail_item items and revisions subqueries, 3 and 4 to the
      // dumpster ones.
      stmtCountBlobs.setInt(1, mailbox.getId());
      stmtCountBlobs.setInt(2, mailbox.getId());
      stmtCountBlobs.setInt(3, mailbox.getId());
      stmtCountBlobs.setInt(4, mailbox.getId());

      rsCountItems = stmtCountItems.executeQuery();
      rsCountItems.next();
      // Reads the resume notes saved for this mailbox.
      String config = mailbox.rawGetConfig("MAILBOX_MOVED");

      if (config.isEmpty())
      {
        results.items = 0;
      }

      results.items += rsCountItems.getLong(1);
      rsCountBlobs = stmtCountBlobs.executeQuery();
      rsCountBlobs.next();
      // The first column is the blob count and the second the summed size in bytes.
      results.blobs = rsCountBlobs.getLong(1);
      results.blobsSize = rsCountBlobs.getLong(2);
    }
    catch (SQLException e)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      mExceptionReceiver.continueAfterException(new MailboxMoveError(e.getMessage()));
    }
    finally
    {
      DbUtils.closeQuietly(stmtCountItems);
      DbUtils.closeQuietly(stmtCountBlobs);
      DbUtils.closeQuietly(rsCountItems);
      DbUtils.closeQuietly(rsCountBlobs);
      DatabaseAccessor.quietClose(connection);
      mExceptionReceiver.throwsBlockingErrorIfNeeded();
    }
    return results;
  }

  /**
   * Adds Drive counts to the Zimbra counts, each limited by its own sequence in the map. A Drive
   * database error is only logged, leaving the Drive counts at 0.
   */
  private Counts countItemsAndBlobs(final Mailbox mailbox, final SequenceMap sequenceMap) throws OperationBlockingError
  {
    // The Zimbra sequence is stored as text and must parse as an int here, otherwise a
    // NumberFormatException propagates.
    final Counts count = countZimbraItemsAndBlobs(
        mailbox,
        Integer.parseInt(sequenceMap.getSequenceFor(BackupExtractor.SequenceType.Zimbra))
    );
    try {
      DriveZimbraAccount driveUser = mDriveUserFactory.createFromZimbraAccount(mailbox.getAccount());
      // The Drive sequence parses as a long and limits both the item count and the blob count.
      long driveSequence = Long.parseLong(sequenceMap.getSequenceFor(BackupExtractor.SequenceType.Drive));
      final long driveItems = mDriveStatements.countItems(driveUser, driveSequence);
      final org.apache.commons.lang3.tuple.Pair<Long, Long> driveBlobs =
              mDriveStatements.countBlobsAndSize(driveUser, driveSequence);
      count.driveDb += driveItems;
      count.driveCount += driveBlobs.getLeft();
      count.driveSize += driveBlobs.getRight();
    } catch (DriveDbException e) {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
    }
    return count;
  }

  /**
   * Reports whether the shared receiver holds any recorded error for this run.
   */
  public boolean hasExceptions()
  {
    return mExceptionReceiver.hasExceptions();
  }

  /**
   * Throws the blocking error when the receiver has decided the run must stop, and returns
   * normally otherwise.
   */
  public void getLastException() throws OperationBlockingError
  {
    mExceptionReceiver.throwsBlockingErrorIfNeeded();
  }

  public MailboxMoveStatistics getStatistics()
  {
    return mStatistics;
  }

  public Container getStatisticsContainer()
  {
    return mStatistics.getStatistics();
  }

  /**
   * Returns the total bytes counted for all accounts, less the sizes of accounts that failed the
   * space check.
   */
  public long getSize()
  {
    return mSizeTotal;
  }

  public Collection<Stage> getStages()
  {
    return mStages;
  }

  public Collection<String> getInputAccounts()
  {
    return mInputAccounts;
  }

  public String getOrigin()
  {
    return getOperationInfo().getOrigin();
  }

  public String getSourceHost()
  {
    return mProvisioning.getLocalServer().getName();
  }

  public String getDestinationHost()
  {
    return mDestinationHost;
  }

  /**
   * Each getter returns a snapshot copy, so later visits do not change a list already handed out.
   */
  public List<String> getMovedAccounts()
  {
    return new ArrayList<String>(mAccounts);
  }

  public List<String> getAccountsSkippedOnMailHostBasis()
  {
    return new ArrayList<>(accountsSkippedOnMailHostBasis);
  }

  public List<String> getVisitedAccounts()
  {
    return new ArrayList<String>(mAccountsVisited);
  }

  /**
   * Asks the destination for its free space and compares it with mSize, the current account's
   * size. A failed check is recorded through the receiver as a blocking error instead of being
   * thrown here, so the receiver decides whether the run stops.
   */
  private void checkAvailableSpace() throws OperationBlockingError
  {
    JSONObject request = new JSONObject();
    mOperationStopper.checkIfOperationIsStopping();
    request.put("zxlink", "true");
    request.put("module", "ZxPowerstore");
    // The reply carries the free space under "size", in the same unit as the sizes summed in the
    // count phase.
    request.put("action", "GetAvailableSpace");
    ZELinkStream stream = null;
    try
    {
      stream = MailboxMoveOperation.connect(mZxLinkStreamProvider, mDestinationHost);
      stream.writeHeader(request);
      stream.writeEndOfPacket();
      if (!stream.readPacket())
      {
        ZELog.powerstore.err("Unable to read getAvailableSpace reply from " + mDestinationHost);
      }
      JSONObject result = stream.getJSON();
      if (!result.optBoolean("ok", false))
      {
        // A failed space request is counted as a DB error.
        mStatistics.incrementErrorDB();
        throw ZEUtils.buildRemoteException(result, mDestinationHost);
      }
      long size = result.getLong("size");
      // mSize is the blob plus Drive size counted for the account being visited. The destination
      // must report strictly more free space, so 4 GB needed with 4 GB free fails. On failure that
      // size is taken back out of mSizeTotal.
      if (size <= mSize)
      {
        mSizeTotal -= mSize;
        throw new UnavailableRemoteFreeSpaceError(mDestinationHost, mSize, size);
      }
    }
    catch (Exception e)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      // All failures, including the free-space shortfall, are wrapped as an OperationBlockingError
      // around a MailboxMoveError that carries the message.
      mExceptionReceiver.continueAfterException(
          new OperationBlockingError(getOperationInfo(), new MailboxMoveError(e.getMessage()))
      );
    }
    finally
    {
      if (stream != null)
      {
        MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
      }
    }
  }

  /**
   * Triggers doMoveBlobs on the destination with its HSM policies, narrowed to the moved accounts
   * or domains when given. A remote error with code UNABLE_TO_QUEUE_OPERATION is tolerated; any
   * other failure is recorded, not thrown.
   */
  private void applyHSM() throws ZxError
  {
    JSONObject request = new JSONObject();
    // zxlink is false here, so the request addresses the destination's own doMoveBlobs action
    // rather than a link action.
    request.put("zxlink", "false");
    request.put("module", "ZxPowerstore");
    request.put("action", "doMoveBlobs");
    request.put("ignoreMissingSecondary", true);
    request.put("isSinglePolicy", false);
    // Policies are read from the destination server's configuration, not from the local one.
    Server server = ZEUtils.getServerByNameOrId(mProvisioning, mDestinationHost);
    final ZEPowerstoreHSMPolicies hsmPolicies = new ZEPowerstoreHSMPolicies(server);
    final HSMPoliciesModifier hsmPoliciesModifier = new HSMPoliciesModifier();
    final Function<HSMPolicy, java.util.Optional<HSMPolicy>> transform;
    // Input accounts take precedence: their names, resolved by name or id with unknown ones
    // dropped, are added to every policy.
    if(!mInputAccounts.isEmpty())
    {
      transform = (policy) -> hsmPoliciesModifier.addAccounts(policy, mInputAccounts
          .stream()
          .map((account) -> ZEUtils.getAccountByNameOrId(mProvisioning, account))
          .filter(Objects::nonNull)
          .map(Account::getName)
          .collect(Collectors.toList())
      );
    }
    else if(!mInputDomains.isEmpty())
    {
      // With domains only, the resolved domain names are passed to the same addAccounts call.
      transform = (policy) -> hsmPoliciesModifier.addAccounts(policy, mInputDomains
          .stream()
          .map((domain) -> ZEUtils.getDomainByNameOrId(mProvisioning, domain))
          .filter(Objects::nonNull)
          .map(Domain::getName)
          .collect(Collectors.toList())
      );
    }
    else
    {
      // With neither accounts nor domains each policy is kept as it is.
      transform = java.util.Optional::ofNullable;
    }
    // Policies for which the transform yields nothing are dropped; if none remain, no
    // customHSMPolicy is sent and the remote default applies.
    final List<String> policyString = ZEUtils.toStream(hsmPolicies.iterator())
        .map(transform)
        .filter(java.util.Optional::isPresent)
        .map((it) -> it.get().toString())
        .collect(Collectors.toList());
    if(!policyString.isEmpty())
    {
      request.put("customHSMPolicy", new JSONArray(policyString));
    }
    ZELinkStream stream = null;
    try
    {
      stream = MailboxMoveOperation.connect(mZxLinkStreamProvider, mDestinationHost);
      stream.writeHeader(request);
      stream.writeEndOfPacket();
      stream.readPacket();
      try
      {
        JSONObject result = stream.getJSON();
        if (!result.optBoolean("ok", false))
        {
          JSONObject errorJson = result.optJSONObject("error");
          if (errorJson != null)
          {
            // A busy destination that cannot queue the operation is not treated as an error; an
            // error without JSON details is ignored as well.
            if(!ErrorCodes.UNABLE_TO_QUEUE_OPERATION.getCodeString().equals(errorJson.optString("code"))){
              throw ZEUtils.buildRemoteException(errorJson, mDestinationHost);
            }
          }
        }
      }
      finally
      {
        stream.writeEndOfPacket();
        MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
      }
    }
    catch (Exception e)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      // HSM failures are recorded through the receiver and do not abort the move that already took
      // place.
      mExceptionReceiver.continueAfterException(new MailboxMoveError(e.getMessage()));
    }
    finally
    {
      MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
    }
  }

  /**
   * Resolves the index directory of the mailbox on its index volume. The path is made absolute by
   * adding a leading slash when missing, so "a/b" becomes "/a/b".
   */
  public static Directory getIndexDirectory(
      final VolumeManager volumeManager,
      FSProvider fsProvider,
      Mailbox mailbox
  ) {
    short indexVolume = mailbox.getIndexVolume();
    final StoreVolume volume = volumeManager.getById(String.valueOf(indexVolume));
    // 10 is the index volume type
    String pathString = volume.getMailboxDir(
        mailbox.getId(),
        (short) 10
    );
    if (!pathString.startsWith("/"))
    {
      pathString = "/" + pathString;
    }
    return fsProvider.getDirectory(new AbsolutePath(pathString));
  }

  /**
   * Sends each visited index file to MailboxMoveStoreIndex on its own connection, with the path
   * relative to the index root. Failures are recorded and remembered in mFailed rather than
   * thrown, so the other files keep going.
   */
  class CopyIndexVisitor extends AbstractVisitor<File>
  {

    private final Mailbox       mMailbox;
    private final AbsolutePath  mPath;
    /**
     * Atomic because the multi-thread visitor runs _visit on several threads for the same
     * instance.
     */
    private final AtomicBoolean mFailed;

    public CopyIndexVisitor(Mailbox mailbox, AbsolutePath path)
    {
      mMailbox = mailbox;
      mPath = path;
      mFailed = new AtomicBoolean(false);
    }

    public boolean hasFailed()
    {
      return mFailed.get();
    }

    /**
     * Each file opens its own connection, which is closed on every path: directly when the file
     * cannot be opened, otherwise in the finally block.
     */
    @Override
    protected void _visit(File file) throws Exception
    {
      JSONObject request = new JSONObject();
      mExceptionReceiver.addProcessedIO(1);
      request.put("zxlink", "true");
      request.put("module", "ZxPowerstore");
      request.put("action", "MailboxMoveStoreIndex");
      ZELinkStream stream = MailboxMoveOperation.connect(mZxLinkStreamProvider, mDestinationHost);
      InputStream is;
      try
      {
        is = file.openInputStreamWrapper();
      }
      catch (Exception e)
      {
        // The open failure propagates, so it is not recorded as an index error by this visitor.
        MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
        throw e;
      }
      try
      {
        // The gzip check below reads ahead, so a stream without mark support is wrapped in a
        // buffer first.
        if (!is.markSupported())
        {
          is = new BufferedInputStream(is);
        }
        boolean compressed = false;
        // Compression applies only when requested and when the file is not already gzipped; the
        // compressed flag tells the destination which case applies.
        if (mCompressRequested)
        {
          if (!Utils.isGzipped(is))
          {
            compressed = true;
            is = new GzippedInputStream(is);
          }
        }
        // Example: a file at /idx/5/segments under root /idx/5 is sent as "segments".
        String filename = file.getPath().relativeTo(mPath).toString();
        ZELog.powerstore.info("Moving file " + filename);
        request.put("filename", filename);
        request.put("accountId", mMailbox.getAccountId());
        request.put("compressed", compressed);
        stream.writeHeader(request);
        // File content goes out on channel 0 after the header, followed by the end of the packet.
        stream.writeStream(0, is);
        stream.writeEndOfPacket();
        stream.flush();
        if (!stream.readPacket())
        {
          ZELog.powerstore.err("Unable to read MailboxMoveStoreFile reply from " + mDestinationHost);
        }
        JSONObject result = stream.getJSON();
        if (!result.optBoolean("ok", false))
        {
          throw ZEUtils.buildRemoteException(result, mDestinationHost);
        }
      }
      catch (Exception e)
      {
        ZELog.powerstore.err(ZEUtils.exceptionToString(e));
        // Recorded as an index error for this mailbox; mFailed then makes copyIndex count the
        // mailbox as failed.
        mExceptionReceiver.continueAfterException(new MailboxMoveError("index", mMailbox, e.getMessage()));
        mFailed.set(true);
      }
      finally
      {
        ZEUtils.closeQuietly(is);
        stream.writeEndOfPacket();
        MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
      }
    }
  }

  /**
   * Copies the mailbox index files in parallel once no reindex is running. A failure to walk the
   * directory counts one index error and stops the operation, while per-file failures count at
   * most one error for the mailbox.
   */
  private void copyIndex(Mailbox mailbox) throws OperationBlockingError
  {
    final Directory indexDir = getIndexDirectory(mVolumeManager, mFsProvider, mailbox);
    // Drive indexing is suspended, then the loop polls every 5 s until neither a mailbox reindex
    // nor a Drive index run is in progress. Indexing is resumed on every path.
    mDriveIndexService.suspendIndexFor(mailbox);
    while (mailbox.isReIndexInProgress() || mDriveIndexService.isIndexInProgressFor(mailbox))
    {
      try
      {
        Thread.sleep(TimeUnit.SECONDS.toMillis(5));
      }
      catch (InterruptedException e)
      {
        mDriveIndexService.resumeIndexFor(mailbox);
        throw new OperationBlockingError(getOperationInfo(), e);
      }
    }

    UpdateFeedbackOperationVisitor updateFeedbackOperationItemVisitor =
        new UpdateFeedbackOperationVisitor<File>(
            mFeedbackProvider,
            100
        );
    final CopyIndexVisitor copyIndexVisitor = new CopyIndexVisitor(mailbox, indexDir.getPath());
    copyIndexVisitor.setChild(updateFeedbackOperationItemVisitor);
    // Files are copied on up to mThreads threads under the activity manager's limiter, with errors
    // sent to the shared receiver.
    final MultiThreadVisitor<File> multiThreadVisitor =
        new MultiThreadVisitor<File>(
            copyIndexVisitor,
            new ThreadLimiter(mActivityManager, mThreads),
            mExceptionReceiver,
            "MBoxMoverIndex"
        );
    // Set only after a complete walk, so the success and failure counts below run only for walks
    // that finished.
    boolean walked = false;
    multiThreadVisitor.begin();
    try
    {
      VfsUtils.visitDirectory(
          indexDir, (VfsUtils.FileVisitor) (file) -> {
            try
            {
              multiThreadVisitor.visit(file);
            }
            catch (Exception e1)
            {
              // failures are recorded by CopyIndexVisitor
            }
          }
      );
      walked = true;
    }
    catch (Throwable e1)
    {
      mStatistics.incrementErrorIndexes();
      ZELog.powerstore.err(ZEUtils.exceptionToString(e1));
      MailboxMoveError mailboxMoveError = new MailboxMoveError("index", mailbox, e1.getMessage());
      throw new OperationBlockingError(getOperationInfo(), mailboxMoveError);
    }
    finally
    {
      multiThreadVisitor.end();
      // Index results are counted once per mailbox, after end() has waited for every file: a
      // single failed file marks the whole mailbox as an index error.
      if (walked)
      {
        if (copyIndexVisitor.hasFailed())
        {
          mStatistics.incrementErrorIndexes();
        }
        else
        {
          mStatistics.incrementIndexes();
        }
      }
      // Indexing resumes on every exit, before getLastException may throw a blocking error raised
      // during the copy.
      mDriveIndexService.resumeIndexFor(mailbox);
      getLastException();
    }
  }

  /**
   * Accepts an account only when its domain equals the given domain, ignoring case, and it is
   * local; a null domain is rejected and a non-local account is logged and rejected.
   */
  @VisibleForTesting
  public boolean acceptAccount(final Account account, final String domain) {
    String domainName = account.getDomainName();
    if(domainName == null || !domainName.equalsIgnoreCase(domain))
    {
      return false;
    }

    if(account.isLocalAccount())
    {
      return true;
    }

    ZELog.powerstore.info(
        "Skipping non local account " + account.getName() +
            " of domain " + domain +
            ": account mail host is " + account.getMailHost()
    );
    return false;
  }

  /**
   * Counts every valid account before moving any, so totals are known from the start, then visits
   * them in order. Blocking errors abort at once; other failures are recorded per account and the
   * loop continues. Returns true when the account stage of any account copied blobs.
   */
  public boolean visitAccounts(final Collection<String> accounts, final ZxPair<String, String> dstVolumeIds)
      throws OperationBlockingError {
    final Collection<ZxPair<String, TrivialIOAudit>> validAccounts = checkAndCountValidAccounts(accounts);
    boolean movedBlobsInAccountStage = false;
    for(ZxPair<String, TrivialIOAudit> pair: validAccounts)
    {
      try {
        Account account = mProvisioning.assertAccountByName(pair.first());
        final boolean visitedAccount = visitAccount(account, pair.second(), dstVolumeIds);
        // Once true, the short-circuit keeps it true for the rest of the loop.
        movedBlobsInAccountStage = movedBlobsInAccountStage || visitedAccount;
      } catch (OperationBlockingError e){
        throw e;
      } catch(MailboxMoveError e) {
        mExceptionReceiver.continueAfterException(e);
      } catch(Exception e) {
        ZELog.powerstore.err(ZEUtils.exceptionToString(e));
        MailboxMoveError error = new MailboxMoveError(
            "Error accessing account " + pair.first() + ": " + e.getMessage()
        );
        mExceptionReceiver.continueAfterException(error);
      }
    }
    return movedBlobsInAccountStage;
  }

  /**
   * Keeps the input order and drops accounts that fail validation or counting.
   */
  public Collection<ZxPair<String, TrivialIOAudit>> checkAndCountValidAccounts(final Collection<String> accounts) {
    final Collection<ZxPair<String, TrivialIOAudit>> validAccounts = new ArrayList<ZxPair<String, TrivialIOAudit>>(accounts.size());
    for(String account: accounts)
    {
      final ZxPair<String, TrivialIOAudit> pair = checkAndCountValidAccount(account);
      if (pair != null)
      {
        validAccounts.add(pair);
      }
    }
    return validAccounts;
  }

  /**
   * Validates one account name and adds its counts to the statistics. Returns the name paired with
   * a fresh per-account IO audit, or null when the account is skipped or fails, in which case the
   * error is recorded.
   */
  protected ZxPair<String, TrivialIOAudit> checkAndCountValidAccount(final String account)
  {
    ZxPair<String, TrivialIOAudit> pair = null;
    try
    {
      Account acc = mProvisioning.assertAccountByName(account);
      // Non-local accounts are skipped only when the account stage runs; without it their data
      // stages still proceed.
      if(mStages.contains(Stage.account) && !acc.isLocalAccount()) {
        mStatistics.incrementSkippedNonLocalAccounts();
        accountsSkippedOnMailHostBasis.add(account);
        ZELog.powerstore.warn("Skipping non local account " + account + ": account mail host is "
              + acc.getMailHost());
        return null;
      }
      // The second argument is false; a null result counts as an account with no items.
      final Mailbox mailbox = mMailboxManager.getMailboxByAccountId(acc.getId(), false);
      final Counts count;
      if(mailbox == null)
      {
        count = new Counts();
      }
      else if(mIgnorePartial)
      {
        // With all values null, this call writes only destination_host into the notes and keeps
        // any saved progress.
        updateMailboxNotes(mailbox, null, null, null, null, null);
        count = countItemsAndBlobs(mailbox, new SequenceMap());
      }
      else
      {
        updateMailboxNotes(mailbox, null, null, null, null, null);
        // Without ignoring partials only what lies past the saved store sequence is counted,
        // matching what the copy will send.
        count = countItemsAndBlobs(mailbox, getStoreSequence(mailbox).getFirst());
      }
      mStatistics.incrementCountItems(count.items);
      mStatistics.incrementCountBlobs(count.blobs);
      mStatistics.incrementCountDriveBlobs(count.driveCount);
      // Stored per account because mSize is overwritten by the next account counted.
      mSize = count.blobsSize + count.driveSize;
      mSizeTotal += mSize;
      mAccountSizes.put(acc.getId(), mSize);
      // The audit starts with the expected IO count, so 120 items and 30 blobs seed it with 150.
      TrivialIOAudit trivialIOAudit = new TrivialIOAuditImpl(10, 0.05f).addProcessedIO(
          count.items + count.blobs);
      if (mReadErrorThreshold.hasValue()) {
        trivialIOAudit.setMaxIOErrors(mReadErrorThreshold.get());
      }
      pair = new ZxPair<String, TrivialIOAudit>(account, trivialIOAudit);
      // Only accounts that passed every check add to the account total.
      mStatistics.incrementCountAccounts();
    }
    catch (Exception e) {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      MailboxMoveError error = new MailboxMoveError(
          "Error accessing account " + account + ": " + e.getMessage()
      );
      mExceptionReceiver.continueAfterException(error);
    }
    return pair;
  }

  /**
   * Collects, for each valid domain, every account in the Zimbra store that belongs to it and is
   * local, counting each one, then visits them in that order. Error handling and the return value
   * match visitAccounts. Moved domains are counted by changes of domain between consecutive
   * accounts, plus one at the end.
   */
  public boolean visitDomains(final Collection<String> domains, final ZxPair<String, String> dstVolumeIds) throws OperationBlockingError {
    final Collection<String> validDomains = checkAndCountValidDomains(domains);
    final Collection<ZxPair<Account, TrivialIOAudit>> accounts = new ArrayList<ZxPair<Account, TrivialIOAudit>>();
    String currentDomain = "";
    // The whole store is walked once per domain, and each pass keeps only that domain's accounts.
    for (final String domain : validDomains) {
      BackupAccountVisitor preVisitor =
          new BackupAccountVisitor() {
            @Override
            protected void _visit(
                BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo
            ) throws Exception {
              // The account is reached through its mailbox, so the store entry's account must have
              // a mailbox on this server.
              final Mailbox mailbox = mMailboxManager.getMailboxByAccountId(entry.getId().getAccountId().getId());
              final Account account = mailbox.getAccount();
              if(acceptAccount(account, domain)) {
                ZxPair<String, TrivialIOAudit> pair = checkAndCountValidAccount(account.getName());
                if (pair != null)
                {
                  accounts.add(new ZxPair<Account, TrivialIOAudit>(account, pair.second()));
                }
              }
            }
          };
      // The most recent date of each account entry is read, with no filter.
      mZimbraStore.visitAccounts(
          preVisitor, mExceptionReceiver,
          new MostRecentDateSelector(),
          new FilterPassAll<BackupAccount>()
      );
    }
    boolean movedBlobsInAccountStage = false;
    for(ZxPair<Account, TrivialIOAudit> pair: accounts)
    {
      try {
        Account account = pair.first();
        final boolean visitedAccount = visitAccount(account, pair.second(), dstVolumeIds);
        movedBlobsInAccountStage = movedBlobsInAccountStage || visitedAccount;
        // Example: accounts a@x, b@x, c@y count one domain at c and one more at the end, two in
        // total.
        if (!currentDomain.isEmpty() && !currentDomain.equals(account.getDomainName())) {
          mStatistics.incrementMovedDomains();
        }
        currentDomain = account.getDomainName();
      } catch (OperationBlockingError e){
        throw e;
      }catch (MailboxMoveError e) {
        mExceptionReceiver.continueAfterException(e);
      } catch (Exception e) {
        ZELog.powerstore.err(ZEUtils.exceptionToString(e));
        MailboxMoveError error = new MailboxMoveError(
            "Error accessing account " + pair.first() + ": " + e.getMessage()
        );
        mExceptionReceiver.continueAfterException(error);
      }
    }
    // This last increment counts the domain of the final account.
    mStatistics.incrementMovedDomains();
    return movedBlobsInAccountStage;
  }

  /**
   * Keeps domains that resolve by name, in input order; unknown domains and lookup errors are
   * logged and skipped without being recorded as errors.
   */
  public Collection<String> checkAndCountValidDomains(final Collection<String> domains) {
    final Collection<String> validDomains = new ArrayList<String>(domains.size());
    for(String domainName : domains)
    {
      final Domain domain;
      try
      {
        domain = mProvisioning.getDomainByName(domainName);
      }
      catch (Exception ex)
      {
        ZELog.powerstore.info("Skipping invalid domain " + domainName);
        continue;
      }
      if (domain == null)
      {
        ZELog.powerstore.info("Skipping invalid domain " + domainName);
        continue;
      }
      mStatistics.incrementCountDomains();
      validDomains.add(domainName);
    }
    return validDomains;
  }

  /**
   * Drops the account from the chat user cache and ends its chat sessions; a null mailbox does
   * nothing.
   */
  protected void forceLogoutChatSession(Mailbox mailbox)
  {
    if(mailbox != null)
    {
      SpecificAddress address = new SpecificAddress(mailbox.getAccount().getName());
      mUserProvider.removeFromCache(address);
      mSessionManager.removeAccountSessions(address);
    }
  }

  /**
   * Without a local mailbox only the account stage has work to do, so a missing mailbox is fatal
   * for the whole operation when that stage is not requested.
   */
  private void checkIfStagesNotContainAccountAndMailboxNotExists(
      final Mailbox mailbox,
      final Account account,
      final List<Stage> stages
    ) throws OperationBlockingError{
    if(Objects.isNull(mailbox) && !stages.contains(Stage.account))
    {
      throw new OperationBlockingError(
          getOperationInfo(),
          new NoSuchMailboxOnServer(mProvisioning.getLocalServer(), account)
      );
    }
  }

  /**
   * Copies backup data for one account; accounts without a mailbox are skipped.
   */
  private void stageBackup(final Mailbox mailbox, final Account account) throws OperationBlockingError{
    if(Objects.isNull(mailbox)){
      ZELog.powerstore.debug("Skipped backup stage for account " + account.getName());
      return;
    }
    ZELog.powerstore.debug("[" + account.getName() + "] Begin copy Backup");
    final Pair<SequenceMap, Iterable<String>> partialInfo;
    // Ignoring partials starts from an empty map and discards saved failed items.
    if (mIgnorePartial)
    {
      partialInfo = new Pair<SequenceMap, Iterable<String>>(new SequenceMap(), Collections.emptyList());
    }
    else
    {
      partialInfo = getBackupSequence(mailbox);
    }
    // The reset makes the failed items saved below exactly those of this copy.
    mExceptionReceiver.resetFailedItems();
    final SequenceMap backupSequence = copyBackup(mailbox, partialInfo.getFirst(), (partialInfo.getSecond()));
    // Saves the new backup map and failures only; store progress in the notes is left as it is.
    updateMailboxNotes(mailbox, backupSequence, null, mExceptionReceiver.getFailedItems(), null, null);
    ZELog.powerstore.debug("[" + account.getName() + "] End copy Backup");
  }

  /**
   * Copies store blobs for one account, after checking that saved partial progress targets the
   * same volumes; accounts without a mailbox are skipped.
   */
  private void stageBlobs(
      final Mailbox mailbox,
      final Account account,
      final TrivialIOAudit trivialIOAudit,
      final ZxPair<String, String> dstVolumeIds
  ) throws OperationBlockingError {
    if(Objects.isNull(mailbox)){
      ZELog.powerstore.debug("Skipped blob stage for account " + account.getName());
      return;
    }
    ZELog.powerstore.debug("[" + account.getName() + "] Begin copy blobs");
    final Pair<SequenceMap, Iterable<String>> partialInfo;
    if (mIgnorePartial)
    {
      partialInfo = new Pair<SequenceMap, Iterable<String>>(new SequenceMap(), Collections.emptyList());
    }
    else
    {
      partialInfo = getStoreSequence(mailbox);
    }
    // Checked before copying so blobs are never resumed onto a different volume than the earlier
    // partial run used.
    checkVolumeWithPartials(mailbox, dstVolumeIds);
    final SequenceMap storeSequence = copyBlobs(
        mailbox,
        partialInfo.getFirst(),
        (partialInfo.getSecond()),
        trivialIOAudit,
        dstVolumeIds
    );
    // Saves the store map, the store failures and the volume ids used, for the next resume check.
    updateMailboxNotes(mailbox, null, storeSequence, null, mExceptionReceiver.getFailedItems(), dstVolumeIds);
    ZELog.powerstore.debug("[" + account.getName() + "] End copy blobs");
  }

  /**
   * Blocks when the notes record a blob or Drive volume id that differs, ignoring case, from this
   * run's; for example, a saved blob volume 2 against a destination of 3 blocks. Ignoring partials
   * or having no saved ids skips the check.
   */
  private void checkVolumeWithPartials(final Mailbox mailbox, final ZxPair<String, String> dstVolumeIds) throws OperationBlockingError
  {
    Map<String, String> storeVolumeIds = getStoreVolumeIds(mailbox);
    if(!storeVolumeIds.isEmpty())
    {
      final String storedBlobVolumeId = storeVolumeIds.get(NOTES_KEY_BLOB_VOLUME_ID);
      final String storedDriveVolumeId = storeVolumeIds.get(NOTES_KEY_DRIVE_VOLUME_ID);
      if(!mIgnorePartial)
      {
        if(Objects.nonNull(storedBlobVolumeId) && !storedBlobVolumeId.equalsIgnoreCase(dstVolumeIds.first()))
        {
          throw new OperationBlockingError(getOperationInfo(),
              "Destination volumeId for blobs is not equals to saved volumeId for partial,\n" +
              " please launch command ignoring partials");
        }
        if(Objects.nonNull(storedDriveVolumeId) && !storedDriveVolumeId.equalsIgnoreCase(dstVolumeIds.second()))
        {
          throw new OperationBlockingError(getOperationInfo(),
              "Destination volumeId for drive is not equals to saved volumeId for partial,\n" +
                  " please launch command ignoring partials");
        }
      }
    }
  }

  /**
   * Moves the account itself while it is in maintenance: index, databases, backup and blob
   * catch-up, then the LDAP host update and the moved mark. The original status is restored in the
   * finally block even on failure. Returns true when a mailbox existed and the blob catch-up step
   * completed.
   */
  private boolean stageAccount(
      final Mailbox mailbox,
      final Account account,
      final TrivialIOAudit trivialIOAudit,
      final ZxPair<String, String> dstVolumeIds
  ) throws MailboxMoveError, OperationBlockingError{
    boolean movedBlobs = false;
    final AccountStatus status = account.getAccountStatus();
    // Maintenance keeps the account's data stable during the final copies; the status read just
    // before is what the destination is given.
    account.setAccountStatus(AccountStatus.maintenance);
    try
    {
      if(Objects.nonNull(mailbox)){
        checkVolumeWithPartials(mailbox, dstVolumeIds);
        ZELog.powerstore.debug("[" + account.getName() + "] Begin copy index");
        // The index goes first and waits for any running reindex.
        copyIndex(mailbox);
        ZELog.powerstore.debug("[" + account.getName() + "] End copy index");

        ZELog.powerstore.debug("[" + account.getName() + "] Begin copy db");
        copyDB(mailbox, dstVolumeIds);
        ZELog.powerstore.debug("[" + account.getName() + "] End copy db");

        ZELog.powerstore.debug("[" + account.getName() + "] Begin copy Backup");
        // Each catch-up resets the failures so its notes hold only its own failed items.
        mExceptionReceiver.resetFailedItems();
        final SequenceMap backupSequence = copyMissingBackup(mailbox);
        updateMailboxNotes(mailbox, backupSequence, null, mExceptionReceiver.getFailedItems(), null, null);
        ZELog.powerstore.debug("[" + account.getName() + "] End copy Backup");

        ZELog.powerstore.debug("[" + account.getName() + "] Begin copy blobs");
        mExceptionReceiver.resetFailedItems();
        // Only data past the saved store point is copied here, along with earlier failures.
        final SequenceMap storeSequence = copyMissingBlobs(mailbox, trivialIOAudit, dstVolumeIds);
        updateMailboxNotes(mailbox, null, storeSequence, null, mExceptionReceiver.getFailedItems(), dstVolumeIds);
        movedBlobs = true;
        ZELog.powerstore.debug("[" + account.getName() + "] End copy blobs");
      }

      ZELog.powerstore.debug("[" + account.getName() + "] Begin update ldap");
      // Runs only after every copy step succeeded, since any earlier exception skips it.
      updateAccountHost(account, status, mailbox);
      if(Objects.nonNull(mailbox))
      {
        // Marks the local mailbox as moved only when one exists.
        mMailboxMoveHandlerHelper.markMovedMailbox(mailbox, account, mDestinationHost);
      }
      ZELog.powerstore.debug("[" + account.getName() + "] End update ldap");

      return movedBlobs;
    }
    finally
    {
      // Caches are flushed again so later lookups see the new host, and the status is set back
      // even if the move failed.
      mProvisioning.flushCache(CacheEntryType.domain, null);
      mProvisioning.flushCache(CacheEntryType.account, null);
      mProvisioning.flushCache(CacheEntryType.cos, null);
      mProvisioning.flushCache(CacheEntryType.server, null);
      mProvisioning.flushCache(CacheEntryType.group, null);
      account.setAccountStatus(status);
    }
  }

  /**
   * Visits one account: records the visit, sets the log context, checks the destination's space
   * and marks the destination mailbox when a local mailbox exists, then runs each stage in list
   * order. The account counts as moved only when every stage returned normally. Returns the
   * account stage's result.
   */
  protected boolean visitAccount(
      final Account account,
      final TrivialIOAudit trivialIOAudit,
      final ZxPair<String, String> dstVolumeIds
  ) throws OperationBlockingError, MailboxMoveError{
    mAccountsVisited.add(account.getName());
    final Mailbox mailbox = mMailboxManager.getMailboxByAccountId(account.getId(), false);
    // A missing mailbox without the account stage throws here, before the log context is opened.
    checkIfStagesNotContainAccountAndMailboxNotExists(mailbox, account, this.mStages);
    // The log context carries the mailbox id, or N\A without a mailbox, and is ended in the
    // finally block.
    CurrentZeLogContext.begin()
        .setAccount(account)
        .set("mid",
            Objects.isNull(mailbox) ? "N\\A" : String.valueOf(mailbox.getId())
        )
        .freeze();
    try
    {
      // Digests are per account, so they are cleared on entry.
      mDigests.clear();
      ZELog.powerstore.info("Begin visit account " + account.getName());
      if(Objects.nonNull(mailbox)){
        ZELog.powerstore.debug("Begin check available space");
        // Restores this account's counted size, falling back to the current mSize when none was
        // stored.
        mSize = mAccountSizes.getOrDefault(account.getId(), mSize);
        checkAvailableSpace();
        ZELog.powerstore.debug("End check available space");
        // Failures of the mark are only logged and do not stop the visit.
        markDestinationMailbox(account.getId());
      }
      else
      {
        ZELog.powerstore.warn("Account " + account.getName() + " does not have mailbox");
      }
      boolean movedBlobsInAccountStage = false;
      // Data sources are cancelled before any stage runs, and only when the account stage is
      // present.
      if(mStages.contains(Stage.account))
      {
        manageDataSources(account);
      }
      // A stage listed twice runs twice.
      for (final Stage stage : mStages)
      {
        switch (stage)
        {
          // data combines blobs then backup for the same account.
          case data:
            stageBlobs(mailbox, account, trivialIOAudit, dstVolumeIds);
            stageBackup(mailbox, account);
            break;
          case blobs:
            stageBlobs(mailbox, account, trivialIOAudit, dstVolumeIds);
            break;
          case backup:
            stageBackup(mailbox, account);
            break;
          case account:
            movedBlobsInAccountStage = stageAccount(mailbox, account, trivialIOAudit, dstVolumeIds);
            break;
          default :

        }
      }
      // Added only after every stage finished without an exception.
      mAccounts.add(account.getName());
      mStatistics.incrementMovedAccounts();
      return movedBlobsInAccountStage;
    }
    finally
    {
      ZELog.powerstore.info("End visit account " + account.getName());
      CurrentZeLogContext.end();
      mFeedbackProvider.update();
    }
  }

  /**
   * Cancels the account's data sources and waits for running imports to stop, retrying up to 10
   * times with a wait growing by 20 seconds each time: 20, 40, up to 200, at most 1100 seconds in
   * all. Imports still running afterwards are logged and all data sources are cancelled once more.
   */
  private void manageDataSources(final Account account){
    ZELog.powerstore.info(String.format(
            "Descheduling datasource of account %s",
        "id=" + account.getId() + " name=" + account.getName() )
    );
    int retries = 0;
    int sleep = 0;
    // The wait grows linearly, so the tenth retry waits 200 seconds.
    int sleepIncrement = 20;
    List<String> notCancelled = account.cancelAllDataSourcesAndGetRunningIds(Collections.emptyList());
    // The loop stops early once no import reports as running.
    while(retries < 10 && !notCancelled.isEmpty()){
      retries++;
      sleep += sleepIncrement;
      ZELog.powerstore.info(String.format(
                  "Datasource import running for datasource(s) %s of account %s. Attempt %s, cancel retried in %s seconds...",
                  String.join(", ", notCancelled),
                  "id=" + account.getId() + " name=" + account.getName(),
                  retries,
                  sleep
              )
      );
      int finalSleep = sleep;
      // An interrupted sleep is absorbed by Try, so the loop simply continues to the next retry.
      Try.of(() -> {
        Thread.sleep(TimeUnit.SECONDS.toMillis(finalSleep));
        return true;
      });
      notCancelled = account.cancelAllDataSourcesAndGetRunningIds(notCancelled);
    }
    if(notCancelled.isEmpty()){
      ZELog.powerstore.info(String.format(
              "All datasource of account %s stopped successfully",
              "id=" + account.getId() + " name=" + account.getName()));
    }
    else{
      ZELog.powerstore.warn(String.format(
          "There are still datasource of account %s running. Scheduling is cancelled but external account must be manually fixed after the operation",
          "id=" + account.getId() + " name=" + account.getName()));
      // Final cancel without waiting; running imports may still complete afterwards.
      account.cancelAllDataSources();
    }
  }

  /**
   * Tells the destination that this account is being moved from this server, using the set
   * command. Any failure is only logged as a warning and does not stop the move.
   */
  private void markDestinationMailbox(final String accountId){
    JSONObject request = new JSONObject();
    request.put("zxlink", "true");
    request.put("module", "ZxPowerstore");
    request.put("action", "markMoved");
    request.put("hostname", mDestinationHost);
    request.put("accountId", accountId);
    // The source is identified by the local server's hostname.
    request.put("sourceHost", mProvisioning.getLocalServer().getServerHostname());
    request.put("command", "set");
    ZELinkStream stream = null;
    try
    {
      stream = MailboxMoveOperation.connect(mZxLinkStreamProvider, mDestinationHost);
      try
      {
        stream.writeHeader(request);
        stream.flush();
        if (!stream.readPacket())
        {
          ZELog.powerstore.err("Unable to read markMoved reply from " + mDestinationHost);
          MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
        }
        JSONObject result = stream.getJSON();
        if (!result.optBoolean("ok", false))
        {
          throw ZEUtils.buildRemoteException(result, mDestinationHost);
        }
      }
      finally
      {
        stream.writeEndOfPacket();
      }
    }
    catch (Exception e)
    {
      // Warning level only, so the visit continues after a failed mark.
      ZELog.powerstore.warn(ZEUtils.exceptionToString(e));
    }
    finally
    {
      if (stream != null)
      {
        MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
      }
    }
  }

  /**
   * Reads the backup resume point and failed backup item ids from the notes. A saved map is
   * preferred; otherwise the integer backup_sequence, 0 when absent, is converted into a map.
   * Failed items default to an empty list.
   */
  private Pair<SequenceMap, Iterable<String>> getBackupSequence(final Mailbox mailbox)
  {
    final Container mailboxNotes = mMailboxMoveHandlerHelper.getMailboxNotes(mailbox, mDestinationHost);
    SequenceMap sequenceMap;
    if (mailboxNotes.has("backup_sequence_map"))
    {
      sequenceMap = SequenceMap.fromJsonObject(mailboxNotes.getContainer("backup_sequence_map"));
    }
    else
    {
      sequenceMap = SequenceMap.fromZimbraInt(mailboxNotes.optInt("backup_sequence", 0));
    }
    return new Pair<SequenceMap, Iterable<String>>(
        sequenceMap,
        mailboxNotes.optListString("failed_backup_items", Collections.emptyList())
    );
  }

  /**
   * Same as getBackupSequence for the store: store_sequence_map, else the integer store_sequence,
   * plus failed_store_items.
   */
  private Pair<SequenceMap, Iterable<String>> getStoreSequence(final Mailbox mailbox)
  {
    final Container mailboxNotes = mMailboxMoveHandlerHelper.getMailboxNotes(mailbox, mDestinationHost);
    SequenceMap sequenceMap;
    if (mailboxNotes.has("store_sequence_map"))
    {
      sequenceMap = SequenceMap.fromJsonObject(mailboxNotes.getContainer("store_sequence_map"));
    }
    else
    {
      sequenceMap = SequenceMap.fromZimbraInt(mailboxNotes.optInt("store_sequence", 0));
    }
    return new Pair<SequenceMap, Iterable<String>>(
        sequenceMap,
        mailboxNotes.optListString("failed_store_items", Collections.emptyList())
    );
  }

  /**
   * Returns only the volume ids present in the notes, so an empty map means no earlier run saved
   * them.
   */
  private Map<String, String> getStoreVolumeIds(final Mailbox mailbox)
  {
    final Map<String, String> volumes = new HashMap<String, String>();
    final Container mailboxNotes = mMailboxMoveHandlerHelper.getMailboxNotes(mailbox, mDestinationHost);
    if (mailboxNotes.has(NOTES_KEY_BLOB_VOLUME_ID))
    {
      volumes.put(NOTES_KEY_BLOB_VOLUME_ID, mailboxNotes.getString(NOTES_KEY_BLOB_VOLUME_ID));
    }
    if (mailboxNotes.has(NOTES_KEY_DRIVE_VOLUME_ID))
    {
      volumes.put(NOTES_KEY_DRIVE_VOLUME_ID, mailboxNotes.getString(NOTES_KEY_DRIVE_VOLUME_ID));
    }
    return volumes;
  }

  /**
   * Merges resume data into the mailbox notes and saves them under MAILBOX_MOVED. Null arguments
   * leave the matching keys unchanged, while destination_host is always written. A save failure is
   * only logged.
   */
  private void updateMailboxNotes(
      final Mailbox mailbox,
      final SequenceMap backupSequence,
      final SequenceMap storeSequence,
      final Collection<BackupItemId> failedBackupItems,
      final Collection<BackupItemId> failedStoreItems,
      final ZxPair<String, String> dstVolumeIds
  )
  {
    final Container mailboxMovedInfo = mMailboxMoveHandlerHelper.getMailboxNotes(mailbox, mDestinationHost);
    // Writing a map removes the legacy integer key so readers use the map.
    if (backupSequence != null)
    {
      mailboxMovedInfo.putContainer("backup_sequence_map", backupSequence.toContainer());
      mailboxMovedInfo.remove("backup_sequence");
    }
    if (storeSequence != null)
    {
      mailboxMovedInfo.putContainer("store_sequence_map", storeSequence.toContainer());
      mailboxMovedInfo.remove("store_sequence");
    }
    // Failed ids are saved with their type so decodeItemId can rebuild them on the next run.
    if(failedStoreItems != null)
    {
      final LinkedList<String> failed_store_items_list = new LinkedList<String>();
      for (final BackupItemId itemId : failedStoreItems)
      {
        failed_store_items_list.add(itemId.encodeToStringWithType());
      }
      mailboxMovedInfo.putListString("failed_store_items", failed_store_items_list);
    }
    if(failedBackupItems != null)
    {
      final LinkedList<String> failed_backup_items_list = new LinkedList<String>();
      for (final BackupItemId itemId : failedBackupItems)
      {
        failed_backup_items_list.add(itemId.encodeToStringWithType());
      }
      mailboxMovedInfo.putListString("failed_backup_items", failed_backup_items_list);
    }
    // Notes are read and written for this destination host.
    mailboxMovedInfo.putString("destination_host", mDestinationHost);
    if(Objects.nonNull(dstVolumeIds))
    {
      mailboxMovedInfo.putString(NOTES_KEY_BLOB_VOLUME_ID, dstVolumeIds.first());
      mailboxMovedInfo.putString(NOTES_KEY_DRIVE_VOLUME_ID, dstVolumeIds.second());
    }
    try
    {
      // Notes are stored as a JSON string in the raw mailbox config.
      mailbox.rawSetConfig("MAILBOX_MOVED", mailboxMovedInfo.toJsonString());
    }
    catch (Exception e)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
    }
  }

  /**
   * Runs only on the network edition. If the local backup store fails its consistency check and a
   * legacy network backup is active, the run blocks unless dropNetworkBackup is set, in which case
   * the problem is only recorded.
   */
  private void checkNetworkBackup() throws OperationBlockingError{
    if(mPackageVendor.isNetworkEdition()) {
      try
      {
        mBackupStore.check(CheckType.CONSISTENCY);
      } catch(Exception e) {
        // An admin SOAP session on the local server is used to ask whether the legacy backup is
        // active.
        OperationContext context = new OperationContext(mProvisioning.getZimbraUser(), true);
        Server localServer = mProvisioning.getLocalServer();
        SoapTransport soapTransport = mSoapClientHelper.openAdmin(context, localServer);
        if(localServer.isNetworkLegacyBackupActive(soapTransport))
        {
          // dropNetworkBackup turns the blocking error into a recorded one and lets the move go
          // on.
          if(!mDropNetworkBackup)
          {
            throw new OperationBlockingError(getOperationInfo(), "Cannot migrate Zimbra Network legacy Backup." +
                " Use parameter drop_network_backup to ignore this error");
          } else {
            mExceptionReceiver.continueAfterException(new MailboxMoveError("Cannot migrate Zimbra Network legacy Backup"));
          }
        }
      }
    }
  }

  /**
   * Fetches the destination's volumes as one list, primaries first and then secondaries. Any
   * failure, including a reply without ok, blocks the operation.
   */
  private ContainerListContainer getallVolumes()
      throws OperationBlockingError
  {

    ZELinkStream stream = null;
    try
    {
      final JSONObject request = new JSONObject();
      request.put("module", "ZxPowerstore");
      request.put("action", "getAllVolumes");
      request.put("zxlink", "false");
      stream = MailboxMoveOperation.connect(mZxLinkStreamProvider, mDestinationHost);
      stream.writeHeader(request);
      stream.writeEndOfPacket();
      stream.readPacket();
      JSONObject result = stream.getJSON();
      if (!result.optBoolean("ok", false))
      {
        throw ZEUtils.buildRemoteException(result, mDestinationHost);
      }
      JSONObject response = result.optJSONObject("response");
      JSONArray primaries = response.getJSONArray("primaries");
      JSONArray secondaries = response.getJSONArray("secondaries");
      // Both arrays share one container list, which the volume selectors search.
      final ContainerList containerList = ZEUtils.buildContainerList(primaries);
      containerList.addAll(ZEUtils.buildContainerList(secondaries));
      return (ContainerListContainer) containerList;
    }
    catch (Exception e)
    {
      throw new OperationBlockingError(getOperationInfo(), e);
    }
    finally
    {
      MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
    }
  }

  /**
   * Checks the local backup store and asks the destination whether its backup is valid. On a
   * problem the backup stage is removed and the error recorded, so the other stages proceed. It
   * blocks instead when the stage list cannot be changed or would become empty; other failures
   * always block.
   */
  private void checkBackup() throws OperationBlockingError
  {
    ZELinkStream stream = null;
    try
    {
      mBackupStore.check(CheckType.CONSISTENCY);
      final JSONObject request = new JSONObject();
      request.put("module", "ZxBackup");
      request.put("action", "getBackupInfo");
      request.put("zxlink", "false");
      stream = MailboxMoveOperation.connect(mZxLinkStreamProvider, mDestinationHost);
      stream.writeHeader(request);
      stream.writeEndOfPacket();
      stream.readPacket();
      JSONObject result = stream.getJSON();
      if (!result.optBoolean("ok", false))
      {
        throw ZEUtils.buildRemoteException(result, mDestinationHost);
      }
      JSONObject response = result.optJSONObject("response");
      // A missing or false valid flag means the destination has no usable backup.
      if (!response.optBoolean("valid", false))
      {
        throw new MailboxMoveError(Stage.backup.name(), "Backup does not exist or is not initialized on destination host, it will be skipped");
      }
    }
    catch (final OperationBlockingError e){
      // A stage list supplied as unmodifiable cannot drop the stage, so the original error is
      // rethrown.
      try
      {
        mStages.remove(Stage.backup);
      }
      catch (final UnsupportedOperationException ex) {
        throw e;
      }
      // With backup the only stage there is nothing left to do, so the error blocks.
      if(mStages.isEmpty())
      {
        throw e;
      }
      mExceptionReceiver.continueAfterException(new MailboxMoveError(Stage.backup.name(),
          e.getMessage()
      ));
    }
    catch (final MailboxMoveError err){
      try
      {
        mStages.remove(Stage.backup);
      }
      catch (final UnsupportedOperationException ex)
      {
        throw new OperationBlockingError(getOperationInfo(), err);
      }
      if(mStages.isEmpty())
      {
        throw new OperationBlockingError(getOperationInfo(), err);
      }
      mExceptionReceiver.continueAfterException(err);
    }
    catch (Exception e)
    {
      throw new OperationBlockingError(getOperationInfo(), e);
    }
    finally
    {
      MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
    }
  }

  /**
   * Probes the destination with a version request; ZxError failures become blocking errors, while
   * other exceptions propagate as thrown.
   */
  private void checkDestinationHost() throws OperationBlockingError
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxCore");
    request.put("action", "getVersion");
    request.put("zxlink", "false");
    ZELinkStream stream = null;
    try
    {
      stream = MailboxMoveOperation.connect(mZxLinkStreamProvider, mDestinationHost);
      stream.writeHeader(request);
      stream.writeEndOfPacket();
      stream.readPacket();
      JSONObject result = stream.getJSON();
      if (!result.optBoolean("ok", false))
      {
        throw ZEUtils.buildRemoteException(result, mDestinationHost);
      }
    }
    catch (ZxError zxError)
    {
      throw new OperationBlockingError(getOperationInfo(), zxError);
    }
    finally
    {
      MailboxMoveOperation.disconnect(mZxLinkStreamProvider, stream);
    }
  }

  /**
   * Sets the error limit on the shared exception receiver.
   */
  public void setMaxErrors(int maxErrors)
  {
    getExceptionReceiver().setMaxErrors(maxErrors);
  }

  /**
   * True when the account stage ran, or when a moved account's mail host in provisioning already
   * equals the destination; a lookup failure counts as false.
   */
  private boolean atLeastOneAccountInDestination()
  {
    return mStages.contains(Stage.account) || mAccounts.stream().anyMatch(account -> {
          try
          {
            return mDestinationHost.equals(mProvisioning.getAccountByName(account).getMailHost());
          }
          catch(Exception e)
          {
            return false;
          }
        }
    );
  }

  /**
   * Resolves the blob volume keyword: current_primary and current_secondary pick the destination's
   * current volume of that type, ignoring case, and any other value must equal an existing volume
   * id.
   */
  private String getBlobVolumeId(final ContainerListContainer allVolumes) throws OperationBlockingError{
    final String volumeId;
    if("current_primary".equalsIgnoreCase(mDstBlobVolume))
    {
      Container currentPrimaryVolume = allVolumes.stream()
          .filter(it -> "primary".equals(it.getString("volumeType")) && it.getBoolean("isCurrent"))
          .findFirst()
          .orElse(null);
      if(Objects.isNull(currentPrimaryVolume))
      {
        throw new OperationBlockingError(getOperationInfo(), "No current primary volume found on destination server");
      }
      volumeId = currentPrimaryVolume.getString("id");

    }
    else if("current_secondary".equalsIgnoreCase(mDstBlobVolume)){
      Container currentSecondaryVolume = allVolumes.stream()
          .filter(it -> "secondary".equals(it.getString("volumeType")) && it.getBoolean("isCurrent"))
          .findFirst()
          .orElse(null);
      if(Objects.isNull(currentSecondaryVolume))
      {
        throw new OperationBlockingError(getOperationInfo(), "No current secondary volume found on destination server");
      }
      volumeId = currentSecondaryVolume.getString("id");
    }
    else
    {
      volumeId = getVolumeById(mDstBlobVolume, allVolumes);
    }
    return volumeId;
  }

  /**
   * Resolves the Drive volume: same_as_blob reuses the blob volume id, drive_primary and
   * drive_secondary pick the first volume flagged as such, and any other value must be an existing
   * volume id.
   */
  private String getDriveVolumeId(final ContainerListContainer allVolumes, final String blobVolumeId) throws OperationBlockingError {
    String volumeId = null;
    if("same_as_blob".equalsIgnoreCase(mDstDriveVolume))
    {
      volumeId = blobVolumeId;
    }
    else if("drive_primary".equalsIgnoreCase(mDstDriveVolume))
    {
      Container currentPrimaryVolume = allVolumes.stream()
          .filter(it -> it.has("isDrivePrimary") && it.getBoolean("isDrivePrimary"))
          .findFirst()
          .orElse(null);
      if(Objects.isNull(currentPrimaryVolume))
      {
        throw new OperationBlockingError(getOperationInfo(), "No current drive primary volume found on destination server");
      }
      volumeId = currentPrimaryVolume.getString("id");

    }
    else if("drive_secondary".equalsIgnoreCase(mDstDriveVolume)){
      Container currentSecondaryVolume = allVolumes.stream()
          .filter(it -> it.has("isDriveSecondary") && it.getBoolean("isDriveSecondary"))
          .findFirst()
          .orElse(null);
      if(Objects.isNull(currentSecondaryVolume))
      {
        throw new OperationBlockingError(getOperationInfo(), "No current drive secondary volume found on destination server");
      }
      volumeId = currentSecondaryVolume.getString("id");
    }
    else
    {
      volumeId = getVolumeById(mDstDriveVolume, allVolumes);
    }
    return volumeId;
  }

  /**
   * Matches the id exactly, with case sensitivity, and blocks when no destination volume has it.
   */
  private String getVolumeById(final String volumeId, final ContainerListContainer allVolumes) throws OperationBlockingError
  {
    Container volume = allVolumes.stream()
        .filter(it -> volumeId.equals(it.getString("id")))
        .findFirst()
        .orElse(null);
    if(Objects.isNull(volume))
    {
      throw new OperationBlockingError(getOperationInfo(),
          String.format("No volume id %s found on destination server", volumeId));
    }
    return volume.getString("id");
  }

  /**
   * Returns the blob volume id first and the Drive volume id second, the order every copy method
   * expects.
   */
  ZxPair<String, String> getVolumeIds() throws OperationBlockingError
  {
    final ContainerListContainer allVolumes = getallVolumes();
    final String blobVolumeId = getBlobVolumeId(allVolumes);
    return new ZxPair<String, String>(
        blobVolumeId,
        getDriveVolumeId(allVolumes, blobVolumeId)
    );
  }

  /**
   * Runs the whole move. Volume and destination checks come first, so a bad configuration blocks
   * before any account is touched. Domains, when given, replace the account list. HSM runs at the
   * end only when requested and blobs were moved. The finally block logs the progress template
   * filled from the statistics.
   */
  @Override
  public void exec() throws OperationBlockingError
  {
    CurrentZeLogContext.begin()
        .setOperation(this)
        .setDedicatedLog(true)
        .freeze();
    try
    {
      // Volumes are resolved once and the same ids are used for every account of the run.
      ZxPair<String, String> volumeIds = getVolumeIds();
      checkNetworkBackup();
      checkDestinationHost();
      if(mStages.contains(Stage.backup))
      {
        checkBackup();
      }
      boolean movedBlobsInAccountStage;
      // Input accounts are ignored whenever any domain is given.
      if (!mInputDomains.isEmpty())
      {
        movedBlobsInAccountStage = visitDomains(mInputDomains, volumeIds);
      }
      else
      {
        movedBlobsInAccountStage =  visitAccounts(mInputAccounts, volumeIds);
      }
      // HSM runs when the account stage copied blobs, or when a blob-moving stage ran and an
      // account already lives on the destination.
      if (mApplyHsm)
      {
        boolean accountOnDestinationHost = atLeastOneAccountInDestination();
        boolean movedBlobs = mStages.contains(Stage.blobs) || mStages.contains(Stage.data);
        if (movedBlobsInAccountStage || (movedBlobs && accountOnDestinationHost))
        {
          ZELog.powerstore.debug("["+String.join(", ", this.mAccounts)+"] Begin HSM");
          applyHSM();
          ZELog.powerstore.debug("["+String.join(", ", this.mAccounts)+"] End HSM");
        }
      }
    }
    catch (OperationBlockingError e)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      throw e;
    }
    catch (Exception e)
    {
      ZELog.powerstore.err(ZEUtils.exceptionToString(e));
      throw new OperationBlockingError(getOperationInfo(), e);
    }
    finally
    {
      mFeedbackProvider.update();
      // The statistics map is cloned before formatting so that concurrent updates do not change
      // the values while the summary is built.
      ZELog.powerstore.info(
          TextUtils.formatText(
              sProgressTemplate,
              ZEUtils.cloneMap(mStatistics.getContainer()),
              null
          )
      );
      CurrentZeLogContext.end();
    }
  }

  /**
   * Turns a saved failed-item id back into an item id. An all-digit id is an item number of this
   * mailbox's account, so "42" becomes a Zimbra item id with number 42; anything else is decoded
   * as a typed id.
   */
  private BackupItemId decodeItemId(Mailbox mailbox, String id)
  {
    if(id.matches("^[0-9]+$"))
    {
      return new BackupZimbraItemId(mailbox.getAccountId(), Integer.parseInt(id));
    }

    return BackupItemId.decodeFromStringWithType(id);
  }

  /**
   * Stage names are the values the run's parameters use; data runs blobs then backup, and account
   * performs the final switch.
   */
  public enum Stage
  {
    blobs,
    backup,
    data,
    account
  }

  /**
   * Callbacks used by copyTable to report rows applied or failed, either one at a time or by a
   * count such as a row mismatch.
   */
  interface StatisticsHandler{
    void success();
    void success(int delta);
    void error();
    void error(int delta);
  }
}
