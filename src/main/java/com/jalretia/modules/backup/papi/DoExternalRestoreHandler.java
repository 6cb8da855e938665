/*
 * Starts a restore from an external backup path. It checks where account names come from, builds a
 * ZEExternalRestoreOperation from injected services, turns request parameters into its settings,
 * wraps it in a LegacyOperationProxy and queues it. Account names come either from accountList or
 * from a file named by inputFile. Domain names come from domainList or, when that is empty, from
 * the part after "@" in each account name. Empty lists and lists containing "all" are handed to
 * the operation as null. The reply carries the operation's UUID, the current server, its log path
 * and the monitor command the operation itself supplies.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.WrongUsageError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.LegacyOperationProxy;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.modules.admin.settings.AdminRepairAfterRestore;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.ConfigDumpRestorer;
import com.jalretia.modules.backup.operations.AuthCredentialsRestorer;
import com.jalretia.modules.backup.operations.AuthOtpsRestorer;
import com.jalretia.modules.backup.operations.DriveItemsRestorer;
import com.jalretia.modules.backup.operations.ZEExternalRestoreOperation;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.hsm.BlobMoverExceptionReceiverFactory;
import com.jalretia.modules.powerstore.hsm.DriveBlobsMoverFactory;
import com.jalretia.modules.powerstore.hsm.HSMPolicyHandler;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.FSProvider;
import com.jalretia.utils.PackageVendor;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.ZimbraConnectionProvider;

public class DoExternalRestoreHandler extends ZEPAPIHandler
{
  /**
   * Most fields are injected services passed unchanged into every new restore operation;
   * mServerConfig is the exception, read from ConfigProvider once in the constructor.
   */
  private final MailboxManager                      mMailboxManager;
  private final Provisioning                        mProvisioning;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final ServerConfig                        mServerConfig;
  private final ChatBackupHelper                    mChatBackupHelper;
  private final OperationManager                    mOperationManager;
  private final BlobMoverExceptionReceiverFactory   mExceptionReceiverFactory;
  private final ActivityManager                     mActivityManager;
  private final GzipStreamWrapper                   mGzipStreamWrapper;
  private final FSProvider                          mFsProvider;
  private final ZENotifier                          mZeNotifier;
  private final ConfigAccessor                      mConfigAccessor;
  private final VolumeManager                       mVolumeManager;
  private final AdminRepairAfterRestore             mAdminRepairAfterRestore;
  private final DriveBlobsMoverFactory              mDriveBlobsMoverFactory;
  private final DriveItemsRestorer                  mDriveItemsRestorer;
  private final BackupRealTime                      mBackupRealTime;
  private final HSMPolicyHandler                    mHsmPolicyHandler;
  private final DatabaseAccessor                    mDatabaseAccessor;
  private final LicenseManager                      mLicenseManager;
  private final PackageVendor                       mPackageVendor;
  private final UrlProvider                         mUrlProvider;
  private final FSFactory                           mFsFactory;
  private final BackupHandlerHelper                 mBackupHandlerHelper;
  private final AuthCredentialsRestorer             mAuthCredentialsRestorer;
  private final AuthOtpsRestorer                    mAuthOtpsRestorer;
  private final ZimbraConnectionProvider            zimbraConnectionProvider;
  private final ConfigDumpRestorer                  configDumpRestorer;

  @Inject
  public DoExternalRestoreHandler(
      MailboxManager mailboxManager,
      Provisioning provisioning,
      StoreAccessorProvider mStoreAccessorProvider,
      ChatBackupHelper chatBackupHelper,
      OperationManager operationManager,
      ZENotifier zeNotifier,
      BlobMoverExceptionReceiverFactory exceptionReceiverFactory,
      ActivityManager activityManager,
      GzipStreamWrapper mGzipStreamWrapper,
      FSProvider mFsProvider,
      ConfigAccessor mConfigAccessor,
      VolumeManager mVolumeManager,
      AdminRepairAfterRestore mAdminRepairAfterRestore,
      DriveBlobsMoverFactory mDriveBlobsMoverFactory,
      DriveItemsRestorer mDriveItemsRestorer,
      ConfigProvider configProvider,
      BackupRealTime mBackupRealTime,
      HSMPolicyHandler mHsmPolicyHandler,
      DatabaseAccessor mDatabaseAccessor,
      LicenseManager mLicenseManager,
      PackageVendor mPackageVendor,
      UrlProvider mUrlProvider,
      FSFactory mFsFactory,
      BackupHandlerHelper mBackupHandlerHelper,
      AuthCredentialsRestorer mAuthCredentialsRestorer,
      AuthOtpsRestorer mAuthOtpsRestorer,
      ZimbraConnectionProvider zimbraConnectionProvider,
      ConfigDumpRestorer configDumpRestorer
  )
  {
    this.mMailboxManager = mailboxManager;
    this.mProvisioning = provisioning;
    this.mStoreAccessorProvider = mStoreAccessorProvider;
    // ConfigProvider itself is not stored; only the ServerConfig it returns here is kept, and it
    // is reused for every request, both as an operation argument and for the default backup path.
    this.mServerConfig = configProvider.getServerConfig();
    this.mChatBackupHelper = chatBackupHelper;
    this.mOperationManager = operationManager;
    this.mZeNotifier = zeNotifier;
    this.mExceptionReceiverFactory = exceptionReceiverFactory;
    this.mActivityManager = activityManager;
    this.mGzipStreamWrapper = mGzipStreamWrapper;
    this.mFsProvider = mFsProvider;
    this.mConfigAccessor = mConfigAccessor;
    this.mVolumeManager = mVolumeManager;
    this.mAdminRepairAfterRestore = mAdminRepairAfterRestore;
    this.mDriveBlobsMoverFactory = mDriveBlobsMoverFactory;
    this.mDriveItemsRestorer = mDriveItemsRestorer;
    this.mBackupRealTime = mBackupRealTime;
    this.mHsmPolicyHandler = mHsmPolicyHandler;
    this.mDatabaseAccessor = mDatabaseAccessor;
    this.mLicenseManager = mLicenseManager;
    this.mPackageVendor = mPackageVendor;
    this.mUrlProvider = mUrlProvider;
    this.mFsFactory = mFsFactory;
    this.mBackupHandlerHelper = mBackupHandlerHelper;
    this.mAuthCredentialsRestorer = mAuthCredentialsRestorer;
    this.mAuthOtpsRestorer = mAuthOtpsRestorer;
      this.zimbraConnectionProvider = zimbraConnectionProvider;
      this.configDumpRestorer = configDumpRestorer;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    // The two account sources exclude each other, and giving both fails before any operation is
    // built. Giving neither is allowed and leaves the account list empty.
    if (context.containsParameter("accountList") && context.containsParameter("inputFile")) {
      throw new WrongUsageError("Cannot use both accounts and input_file arguments.");
    }

    ZEPAPIResponse response = new ZEPAPIResponse();

    // A new operation is built for every request, and mExceptionReceiverFactory.create() is called
    // once per request to supply its receiver.
    ZEExternalRestoreOperation operation = new ZEExternalRestoreOperation(
        mMailboxManager,
        mActivityManager,
        context.getAuthAccount(),
        context.getOrigin(),
        mProvisioning,
        mStoreAccessorProvider,
        mChatBackupHelper,
        mZeNotifier,
        mExceptionReceiverFactory.create(),
        mGzipStreamWrapper,
        mFsProvider,
        mConfigAccessor,
        mVolumeManager,
        mAdminRepairAfterRestore,
        mDriveBlobsMoverFactory,
        mDriveItemsRestorer,
        mBackupRealTime,
        mHsmPolicyHandler,
        mDatabaseAccessor,
        mFsFactory,
        mServerConfig,
        mAuthCredentialsRestorer,
        mAuthOtpsRestorer,
        zimbraConnectionProvider,
        configDumpRestorer
    );

    String[] accountNames = {};
    if (context.containsParameter("accountList")) {
      accountNames = context.getList("accountList").toArray(new String[]{});
    } else if(context.containsParameter("inputFile")) {
      String inputFile = context.getParameter("inputFile");
      AbsolutePath path;
      // A leading "/" marks an absolute path; any other name is joined to workingDir, so inputFile
      // "accounts.txt" with workingDir "/opt/work" gives "/opt/work/accounts.txt".
      if (inputFile.startsWith("/")) {
        path = new AbsolutePath(inputFile);
      } else {
        path = new AbsolutePath(context.getParameter("workingDir") + "/" + inputFile);
      }
      // The file is opened through mFsProvider, and ZEUtils.parseFile turns its contents into the
      // list that becomes the account names.
      accountNames = ZEUtils.parseFile(mFsProvider.getFile(path)).toArray(new String[]{});
    }
    String[] domainNames = context.getArray("domainList");
    // Without dataPath, the backup path configured for the local server is used.
    String backupPath = context.getParameter("dataPath", mServerConfig.getBackupPath(mProvisioning.getLocalServer()));
    // The text "null" marks an absent date and is compared as a string below.
    String date = context.getParameter("date", "null");
    Set notificationMails = context.getSet("notificationMails");

    // Defaults when absent: deleted accounts filtered and system accounts skipped; aliases,
    // distribution lists, COS, account and domain provisioning not skipped; HSM not obeyed; full
    // restore rather than provisioning only; datasources restored; no forced external restore.
    Boolean filterDeleteAccount = context.getBoolean("filterDeleteAccount", true);
    Boolean skipSystemAccount = context.getBoolean("skipSystemAccount", true);
    Boolean skipAliases = context.getBoolean("skipAliases", false);
    Boolean skipDistList = context.getBoolean("skipDistList", false);
    Boolean skipCos = context.getBoolean("skipCos", false);
    Boolean skipAccountProvisioning = context.getBoolean("skipAccountProvisioning", false);
    Boolean skipDomainProvisioning = context.getBoolean("skipDomainProvisioning", false);
    boolean obeyHsm = context.getBoolean("obeyHSM", false);
    boolean onlyProvisioning = context.getBoolean("only_provisioning", false);
    // Accounts are restored one at a time unless concurrentAccountsRestore is given; max_file_size
    // defaults to -1.
    int concurrentAccountsRestore = context.getInteger("concurrentAccountsRestore", 1);
    int maxFileSize = context.getInteger("max_file_size", -1);
    Boolean restoreDatasource = context.getBoolean("restoreDatasource", true);
    Boolean forceAsExternalRestore = context.getBoolean("forceAsExternalRestore", false);

    String blobsArchive = context.getParameter("blobsArchive", "");

    operation.setConcurrentAccountsRestore(concurrentAccountsRestore);
    operation.setMaxFileSize(maxFileSize);

    // The date selects the backup to restore and feeds the human-readable label. The "null"
    // sentinel is shown as "last available".
    Date restoreDate = null;
    if(!date.equals("null")) {
      // The date is parsed as epoch milliseconds, so "0" is the start of 1970 UTC. A non-numeric
      // value makes Long.parseLong throw NumberFormatException, which ends the request before
      // anything is queued.
      Date humanDate = new Date(Long.parseLong(date));
      restoreDate = humanDate;
      operation.setHumanDate(DateUtils.createDateFormat().format(humanDate));
    } else {
      operation.setHumanDate("last available");
    }

    // Domains are derived only when domainList is empty; a non-empty domainList is kept as given,
    // apart from the "all" check below.
    if(domainNames.length == 0) {
      if (accountNames.length > 0) {
        ArrayList<String> list = new ArrayList<String>();
        for (String account : accountNames) {
          String[] parts = account.split("@", 2);
          if (parts.length > 1 && !parts[1].trim().contains(" ")) {
            list.add(parts[1]);
          }
        }
        domainNames = list.toArray(new String[]{});
      } else {
        // With no domains and no accounts, the domain list becomes null at once.
        domainNames = null;
      }
    }
    // Normalises the domain list to either real names or null: null, empty (for example when no
    // account name had an "@") or containing "all" all give null.
    if (domainNames == null || domainNames.length == 0 || ZEArrayUtils.contains(domainNames, "all")) {
      domainNames = null;
    }
    // Accounts get the same treatment. An accountList of ["all"] gives null accounts, and because
    // "all" has no "@", the derived domain list is empty and is also null.
    if (accountNames.length == 0 || ZEArrayUtils.contains(accountNames, "all")) {
      accountNames = null;
    }

    operation.setSkipAliases(skipAliases);
    operation.setSkipDistributionList(skipDistList);
    operation.setSkipCos(skipCos);
    operation.setSkipAccountProvisioning(skipAccountProvisioning);
    operation.setSkipDomainProvisioning(skipDomainProvisioning);
    operation.setSkipSystemAccount(skipSystemAccount);
    operation.setFilterDeleteAccount(filterDeleteAccount);
    operation.setAdditionalNotificationEmails(notificationMails);
    operation.setBackupPath(backupPath);
    // The blobs volume is resolved by mBackupHandlerHelper from blobsArchive together with
    // backupPath, so it depends on the same path the operation restores from.
    operation.setBackupBlobsVolume(mBackupHandlerHelper.retrieveBlobVFS(blobsArchive, backupPath));

    operation.setDomainNameList(domainNames);
    operation.setAccountNameList(accountNames);
    // restoreDate is still null when the date parameter was "null".
    operation.setDate(restoreDate);
    // The operation is flagged as started by a user and required to notify; notificationMails were
    // set above as extra recipients.
    operation.setUserOperation(true);
    operation.setMustNotify(true);
    operation.setObeyHSM(obeyHsm);
    operation.setRestoreOnlyProvisioning(onlyProvisioning);
    operation.setRestoreDatasource(restoreDatasource);
    operation.setForceAsExternalRestore(forceAsExternalRestore);

    // OperationManager receives the LegacyOperationProxy, but the id, log path and monitor command
    // in the reply are still read from the wrapped operation itself.
    LegacyOperationProxy proxy = new LegacyOperationProxy(operation);
    mOperationManager.queueOperation(proxy);

    JSONObject object = new JSONObject();
    object.put("operationId", operation.getUUId().toString());
    object.put("server", ZEConfig.getCurrentServer());
    object.put("log path", ZELogWriterOperation.getLogPath(operation));
    object.put("monitorCommand", operation.getMonitorCommand());

    response.json().put("response", object);
    response.setOk();

    return response;
  }
}
