/*
 * Restores accounts from a backup taken on another server (an external backup) into this server,
 * in a fixed sequence inside doOperation. First it checks the backup path and reads the backup
 * statistics, then selects accounts by the deleted, system-resource, name and domain filters. It
 * then restores the server layout, creates any missing accounts, restores account attributes and
 * sends a notification, and restores items for several accounts in parallel. Last come shared
 * items and data sources, and each mailbox's real-time backup, indexing and quota are resumed.
 * Backup ids are translated to new ids through a ProvisioningBackupMap filled while accounts are
 * created. Progress counters and the current account live in the shared operation context, which
 * feedback() copies into the status map.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.IncompleteBackupError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindBackupFilesError;
import com.jalretia.lib.Error.UnableToInitializeHSMError;
import com.jalretia.lib.Error.UnableToReadBackupInfoError;
import com.jalretia.lib.Error.UnableToReadDirectoryError;
import com.jalretia.lib.Error.UnableToWriteOnFolderError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.jalretia.lib.activities.ThreadLimiter;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.StubUpdateOperationStats;
import com.jalretia.lib.operations.UpdateLegacyOperationStats;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.visitors.AbstractVisitor;
import com.jalretia.lib.visitors.MultiThreadVisitor;
import com.jalretia.lib.visitors.Visitor;
import com.jalretia.modules.admin.settings.AdminRepairAfterRestore;
import com.jalretia.modules.backup.BackupModule;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.ConfigDumpRestorer;
import com.jalretia.modules.backup.ProvisioningBackupMap;
import com.jalretia.modules.backup.ZEBAccount;
import com.jalretia.modules.backup.ZEBItem;
import com.jalretia.modules.backup.ZEBackupServer;
import com.jalretia.modules.backup.ZEBackupStats;
import com.jalretia.modules.core.CoreModule;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.modules.powerstore.hsm.DriveBlobsMoverFactory;
import com.jalretia.modules.powerstore.hsm.HSMBlobMover;
import com.jalretia.modules.powerstore.hsm.HSMPolicyHandler;
import com.jalretia.utils.ExceptionReceiver;
import com.jalretia.utils.FSProvider;
import com.jalretia.utils.TextUtils;
import com.jalretia.utils.JalretiaVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.CacheEntryType;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.Tag;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.ZalBuildInfo;
import org.openzal.zal.ZalVersion;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * Options set through the setters are kept as operation parameters, so they appear in the
 * parameter dumps written to the log and to notifications. Running state, such as phase counters,
 * the current account and skipped share infos, is kept in the context shared by every worker
 * thread.
 */
public class ZEExternalRestoreOperation extends ZERestoreOperation {

  /**
   * Unlike the other keys here, KEY_SKIPPED_SHAREINFO names a set in the operation context rather
   * than a parameter, so it collects values while the restore runs.
   */
  public static final String KEY_SKIPPED_SHAREINFO = "skippedShareInfo";
  public static final String KEY_FILTER_DELETED_ACCOUNT = "filterDeleteAccount";
  public static final String KEY_SKIP_SYSTEM_ACCOUNT = "skipSystemAccount";
  public static final String KEY_SKIP_DIST_LIST = "skipDistList";
  public static final String KEY_SKIP_COS = "skipCos";
  public static final String KEY_SKIP_ACCOUNT_PROVISIONING = "skipAccountProvisioning";
  public static final String KEY_SKIP_DOMAIN_PROVISIONING = "skipDomainProvisioning";
  public static final String KEY_ONLY_PROVISIONING = "onlyProvisioning";
  /**
   * Stored only as a record in the parameter map; the worker count actually used comes from
   * mConcurrentAccountsRestore, which setConcurrentAccountsRestore updates together with this
   * parameter.
   */
  public static final String KEY_CONCURRENT_ACCOUNTS_RESTORE = "ConcurrentAccountsRestore";
  public static final String KEY_MAX_FILE_SIZE = "maxFileSize";


  /**
   * With the default of 1, both the common-item phase and the shared-item phase handle one account
   * at a time.
   */
  public static final int DEFAULT_CONCURRENT_ACCOUNTS_RESTORE = 1;

  /**
   * Context keys for the progress counters; the same strings are used as placeholders in
   * getFeedbackTemplate and as keys in feedback(), so renaming one without the others leaves the
   * feedback showing its default.
   */
  public static final String NUM_TOTAL_ACCOUNTS = "numTotalAccounts";
  public static final String NUM_ACCOUNT_RESTORED_PHASE_1 = "numAccountsRestoredPhase1";
  public static final String NUM_ACCOUNT_RESTORED_PHASE_2 = "numAccountsRestoredPhase2";
  public static final String NUM_ACCOUNT_RESTORED_PHASE_3 = "numAccountsRestoredPhase3";
  public static final String CURRENT_ACCOUNT = "currentAccount";
  public static final String OPERATION_LOG = "operationLogPath";
  private final MailboxManager             mMailboxManager;
  private final ActivityManager            mActivityManager;
  private final Provisioning               mProvisioning;
  private final StoreAccessorProvider      mStoreAccessorProvider;
  private final ZENotifier                 mZeNotifier;
  private final BlobMoverExceptionReceiver mExceptionReceiver;
  private final GzipStreamWrapper                        mGzipStreamWrapper;
  private final FSProvider                               mFsProvider;
  private final AdminRepairAfterRestore                  mAdminRepairAfterRestore;
  private final DriveBlobsMoverFactory                   mDriveBlobsMoverFactory;
  private final DriveItemsRestorer        mDriveItemsRestorer;
  private final BackupRealTime            mBackupRealTime;
  private final HSMPolicyHandler          mHsmPolicyHandler;
  private final DatabaseAccessor          mDatabaseAccessor;
  private final FSFactory                 mFsFactory;
  private final ServerConfig              mServerConfig;
  private final AuthCredentialsRestorer   mAuthCredentialsRestorer;
  private final AuthOtpsRestorer          mAuthOtpsRestorer;
  private final ZimbraConnectionProvider  mZimbraConnectionProvider;
  private final ConfigDumpRestorer        configDumpRestorer;

  /**
   * A StubUpdateOperationStats instance is created in the constructor and passed on only to the
   * HSMBlobMover.
   */
  private final UpdateLegacyOperationStats mUpdateOperationStats;
  /**
   * quotaManager, backupRealTimeManager and indexerManager each suspend a per-mailbox feature
   * while items are written, and doOperation resumes every one of them in a finally block.
   */
  private final QuotaManagerOnRestore quotaManager;
  private final BackupRealTimeManagerOnRestore backupRealTimeManager;
  private final IndexingManagerOnRestore       indexerManager;
  /**
   * Starts at DEFAULT_CONCURRENT_ACCOUNTS_RESTORE and sizes both the ThreadLimiter of the
   * common-item phase and the consumer queue of the shared-item phase, so it must be set before
   * doOperation runs.
   */
  private int mConcurrentAccountsRestore;

  public ZEExternalRestoreOperation(
      MailboxManager mailboxManager,
      ActivityManager activityManager,
      Account requester,
      String origin,
      Provisioning provisioning,
      StoreAccessorProvider storeAccessorProvider,
      ChatBackupHelper chatBackupHelper,
      ZENotifier zeNotifier,
      BlobMoverExceptionReceiver exceptionReceiver,
      GzipStreamWrapper gzipStreamWrapper,
      FSProvider fsProvider,
      ConfigAccessor configAccessor,
      VolumeManager volumeManager,
      AdminRepairAfterRestore adminRepairAfterRestore,
      DriveBlobsMoverFactory driveBlobsMoverFactory,
      DriveItemsRestorer driveItemsRestorer,
      BackupRealTime backupRealTime,
      HSMPolicyHandler hsmPolicyHandler,
      DatabaseAccessor databaseAccessor,
      FSFactory fsFactory,
      ServerConfig serverConfig,
      AuthCredentialsRestorer authCredentialsRestorer,
      AuthOtpsRestorer authOtpsRestorer,
      ZimbraConnectionProvider zimbraConnectionProvider,
      ConfigDumpRestorer configDumpRestorer
  )
  {
    // The third and fourth arguments are the internal name and the display description, and
    // getDescName() builds the notification texts from the description.
    super(
        requester,
        origin,
        "ExternalRestore",
        "External Restore",
        provisioning,
        chatBackupHelper,
        configAccessor,
        storeAccessorProvider,
        volumeManager
    );
    mMailboxManager = mailboxManager;
    mActivityManager = activityManager;
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mZeNotifier = zeNotifier;
    mExceptionReceiver = exceptionReceiver;
    mGzipStreamWrapper = gzipStreamWrapper;
    mFsProvider = fsProvider;
    mAdminRepairAfterRestore = adminRepairAfterRestore;
    mDriveBlobsMoverFactory = driveBlobsMoverFactory;
    mDriveItemsRestorer = driveItemsRestorer;
    mBackupRealTime = backupRealTime;
    mHsmPolicyHandler = hsmPolicyHandler;
    mDatabaseAccessor = databaseAccessor;
    mFsFactory = fsFactory;
    mServerConfig = serverConfig;
    mAuthCredentialsRestorer = authCredentialsRestorer;
    mAuthOtpsRestorer = authOtpsRestorer;
    mZimbraConnectionProvider = zimbraConnectionProvider;
    this.configDumpRestorer = configDumpRestorer;
    mUpdateOperationStats = new StubUpdateOperationStats();

    mConcurrentAccountsRestore = DEFAULT_CONCURRENT_ACCOUNTS_RESTORE;
    quotaManager = new QuotaManagerOnRestore();
    // The real-time backup wrapper is built around the injected BackupRealTime, so real-time
    // backup can be switched off for each mailbox being restored and switched on again afterwards.
    backupRealTimeManager = new BackupRealTimeManagerOnRestore(mBackupRealTime);
    indexerManager = new IndexingManagerOnRestore();
  }

  /**
   * set only provisioning restore ('only' means that the process will skip
   * to restore the Items)
   */
  public void setRestoreOnlyProvisioning( boolean onlyProvisioning ) {
    setParameter( KEY_ONLY_PROVISIONING, onlyProvisioning );
  }

  /**
   * check if the restore operation is only a
   * provisioning one
   */
  public boolean restoreOnlyProvisioning() {
    // Defaults to false when never set. A true value skips setRestoreChatBuddies, the common-item
    // phase, the shared-item pass in phase 3 and the quota restore, while account creation,
    // attributes and data sources still run.
    return (Boolean) getParameter( KEY_ONLY_PROVISIONING, false );
  }

  /**
   * set the filter of deleted accounts
   */
  public void setFilterDeleteAccount( Boolean filter ) {
    setParameter( KEY_FILTER_DELETED_ACCOUNT, filter );
  }

  /**
   * @return true if the filter of deleted accounts is active, false otherwise
   */
  public boolean getFilterDeleteAccount() {
    // Unlike the other filters this one defaults to true, so accounts marked deleted in the backup
    // are dropped unless the caller explicitly passes false.
    return (boolean) getParameter( KEY_FILTER_DELETED_ACCOUNT, true );
  }

  /**
   * set the filter of system resource accounts
   */
  public void setSkipSystemAccount(Boolean skip ) {
    setParameter( KEY_SKIP_SYSTEM_ACCOUNT, skip );
  }

  /**
   * @return true if the filter of system resource accounts is active, false otherwise
   */
  public boolean getSkipSystemAccount() {
    // Defaults to false; when true, accounts whose backup entry reports isSystemResource() are
    // dropped during selection, after the deleted-account check.
    return (boolean) getParameter( KEY_SKIP_SYSTEM_ACCOUNT, false );
  }

  /**
   * set skip of distribution list creation
   */
  public void setSkipDistributionList(Boolean skip ) {
    setParameter( KEY_SKIP_DIST_LIST, skip );
  }

  /**
   * @return true if the distribution list creation will be skipped
   */
  public boolean getSkipDistributionList() {
    // Defaults to false when the parameter was never set.
    return (boolean) getParameter( KEY_SKIP_DIST_LIST, false );
  }

  /**
   * set skip of COS creation
   */
  public void setSkipCos(Boolean skip ) {
    setParameter( KEY_SKIP_COS, skip );
  }

  /**
   * @return true if the COS creation will be skipped
   */
  public boolean getSkipCos() {
    // Defaults to false when the parameter was never set.
    return (boolean) getParameter( KEY_SKIP_COS, false );
  }

  @Override
  protected String getFeedbackTemplate() {
    // Each placeholder pairs a fallback with a key from the map built in feedback();
    // ${0,warningCount}, for example, shows 0 until warningCount is present. The three account
    // rows share numTotalAccounts, so each phase reads as restored over selected, such as 3/10.
    return " -- \n" +
           " Operation log path:                           ${none,operationLogPath}\n" +
           " Warnings/Errors:                              ${0,warningCount}/${0,errorCount}\n" +
           " Restored Accounts(only attributes):           ${0,numAccountsRestoredPhase1}/${??,numTotalAccounts}\n" +
           " Restored Accounts(common items):              ${0,numAccountsRestoredPhase2}/${??,numTotalAccounts}\n" +
           " Restored Accounts(only shared & datasources): ${0,numAccountsRestoredPhase3}/${??,numTotalAccounts}\n" +
           " Current Account:                              ${,currentAccount}\n" +
           " Restored/Skipped Zimbra Items:                ${0,numItemsRestored}/${0,numItemsSkipped}\n" +
           " Unrestored Zimbra Items:                      ${0,numItemsUnrestorable}\n"+
           " Restored/Skipped Drive Items:                 ${0,numDriveItemsRestored}/${0,numDriveItemsSkipped}\n" +
           " Unrestored Drive Items:                       ${0,numDriveItemsUnrestorable}\n";
  }

  @Override
  public OperationGroupSet getOperationGroups() {
    // The operation is registered in the backup, import and external groups at once.
    return new OperationGroupSet( OperationGroup.BACKUP, OperationGroup.IMPORT, OperationGroup.EXTERNAL);
  }

  /**
   * Sent when the operation starts. The log path line depends on dedicatedLog(), which this class
   * always answers true, and the parameter and context dumps are added only when debugInfo is
   * true.
   */
  @Override
  public Notification ntOperationStarted( boolean debugInfo ) {

    String subject;
    String text;

    subject = getCommercialModuleName()+" Notification, " + getDescName() + " started.";

    text = "This is an automated notification from" + " " + getModuleName() + " about "
            + getDescName()+".";
    text += "\n\n";

    text += "Operation " + getDescName() + " Started.\n";
    text += "\n";

    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    if(dedicatedLog()) {
      text += "Operation Log path: " + ZELogWriterOperation.getLogPath(this) + "\n";
    }

    text += "Monitor Command: " + getMonitorCommand() + "\n";
    text += "\n";

    text += getOperationInfo();

    if( debugInfo ) {
      text += "- debug info -\n";
      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }

    return new ZESimpleNotification(getNotificationGroup(),
                                    subject,
                                    text,
                                    getOperationCompletedNotificationLevel(),
                                    getUUId().toString(),
                                    additionalNotificationEmails());

  }
  /**
   * Sent at the end, with severity INFORMATION. Optional sections appear only when their source is
   * non-empty: restored admins, skipped share infos, ignored LDAP attributes, notes and
   * unrestorable items. The parameter and context dump at the end is appended in every case,
   * whatever debugInfo is.
   */
  @Override
  public Notification ntOperationCompleted( boolean debugInfo, long completedTime) {

    String subject;
    String text;

    subject = getCommercialModuleName()+" Notification, " + getDescName() + " completed.";

    text = "This is an automated notification from"
            + " " + getModuleName() + " about " + getDescName()+".";
    text += "\n\n";

    text += "Operation " + getDescName() + " Completed.\n";
    text += "\n";

    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text += "Operation Log path: " + ZELogWriterOperation.getLogPath(this) + "\n";

    text += addDurationInfo(completedTime);

    text += "\n";

    text += getOperationInfo();

    Set<String> restoreAdminList = getRestoredAdmin();
    if( restoreAdminList!=null && !restoreAdminList.isEmpty() ) {
      text += "\n";
      text += "Warning: the following admin accounts have been restored: ";

      text += TextUtils.objectToString(restoreAdminList, 128);
      text += "\n";
    }

    text += getDigestWarningString();

    // The skipped share infos set is non-null only after addSkippedShareInfo has stored at least
    // one distribution list name in the context.
    if( getSkippedShareInfo()!= null) {
      Set<String> skippedShareInfo = getSkippedShareInfo();

      text += "\n";
      text += "ShareInfos have not been restored for the following Distribution Lists:\n";
      text += TextUtils.objectToString(skippedShareInfo, 128);
      text += "\n";
      text += "To notify shared items to new members of the distribution list, please publish again such shares" +
              " (From the Zimbra Administration Console: Distribution List --> Edit -- > Shares --> Publish Shares)\n";
      text += "This feature will be available soon\n";

      text += "\n";
    }


    text += "\n";
    text += "Warnings: " + getWarningCount() + "\n";
    text += "Errors: " + getErrorCount() + "\n";

    text += "\n";

    text += getRestoreStats();

    Set<String> ignoredLdapAttributes = getIngoredLdapAttributes();
    if(ignoredLdapAttributes != null) {
      text += "\n";
      text += "- ignored ldap attributes -\n";
      text += TextUtils.objectToString(ignoredLdapAttributes, 128) + "\n";
      text += "\n";
    }

    if(getNotes()!=null && getNotes().length()>0)
    {
      text += "\n";
      text += "- notes -\n";
      text += getNotes();
      text += "\n";
    }

    String unrestorableItems = getUnrestorableItems();
    if(unrestorableItems!=null && unrestorableItems.length()>0) {
      text += "\n-- unrestorable items --\n";
      text += unrestorableItems;
      text += "\n";
    }

    text += "- debug info -\n";
    text += " -- parameters --\n";
    text += TextUtils.dumpMap(getParametersMap());
    text += " -- context --\n";
    text += TextUtils.dumpMap(getContext().getMap());

    return new ZESimpleNotification(getNotificationGroup(),
                                    subject,
                                    text,
                                    SeverityLevel.INFORMATION,
                                    getUUId().toString(),
                                    additionalNotificationEmails());

  }

  /**
   * Built in doOperation after account attributes and the last layout pass, and before item
   * restore starts. It tells recipients that accounts can already be used while items are still
   * being added.
   */
  public Notification ntBeforeItems( boolean debugInfo ) {

    String subject;
    String text;

    subject = getCommercialModuleName()+" Notification, " + getDescName() + " running.";

    text = "This is an automated notification from"
        + " " + getModuleName() + " about " + getDescName()+".";
    text += "\n\n";

    text += "Operation " + getDescName() + " is still running. Phase 2 (Item Restore) started.\n";
    text += "\n";

    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text += "Operation Log path: " + ZELogWriterOperation.getLogPath(this) + "\n";

    text += "\n";

    text += getOperationInfo();
    text += "\n";

    Set<String> restoreAdminList = getRestoredAdmin();
    if( restoreAdminList!=null && !restoreAdminList.isEmpty() ) {
      text += "Warning: the following admin accounts have been restored: ";

      text += TextUtils.objectToString(restoreAdminList, 128);
      text += "\n";
    }

    if( getSkippedShareInfo()!= null) {
      Set<String> skippedShareInfo = getSkippedShareInfo();

      text += "\n";
      text += "ShareInfos have not been restored for the following Distribution Lists:\n";
      text += TextUtils.objectToString(skippedShareInfo, 128);
      text += "\n";
      text += "To notify shared items to new members of the distribution list, " +
              "please publish again such shares (From the Zimbra Administration Console: " +
              "Distribution List --> Edit -- > Shares --> Publish Shares)\n";
      text += "This feature will be available soon\n";

      text += "\n";
    }

    text += "\n";
    text += "Warnings: " + getWarningCount() + "\n";
    text += "Errors: " + getErrorCount() + "\n";

    text += "\n";

    text += "From now on you can receive emails and use accounts, expect slowdowns"
        + " (items will be added while the user is using his account).\n";

    text += "\n";

    Set<String> ignoredLdapAttributes = getIngoredLdapAttributes();
    if(ignoredLdapAttributes != null) {
      text += "- ignored ldap attributes -\n";
      text += TextUtils.objectToString(ignoredLdapAttributes, 128) + "\n";
      text += "\n";
    }

    if(getNotes()!=null && getNotes().length()>0)
    {
      text += "\n";
      text += "- notes -\n";
      text += getNotes();
      text += "\n";
    }
    if( debugInfo ) {
      text += "- debug info -\n";
      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }

    return new ZESimpleNotification(getNotificationGroup(),
                                    subject,
                                    text,
                                    SeverityLevel.INFORMATION,
                                    getUUId().toString(),
                                    additionalNotificationEmails());

  }

  @Override
  public boolean dedicatedLog() {
    return true;
  }

  @Override
  public SeverityLevel getDedicatedLogLevel() {
    return SeverityLevel.DEBUG;
  }

  /**
   * Removes any previous list before appending, so calling this twice replaces the list instead of
   * merging it. A null array leaves no domain list, which hasDomain treats as accepting every
   * domain.
   */
  public void setDomainNameList(String[] domainNameList) {
    removeParameter( KEY_DOMAIN_NAME_LIST );
    if(domainNameList!=null) {
      for(String domain: domainNameList) {
        addToLinkedList( KEY_DOMAIN_NAME_LIST, domain);
      }
    }
  }

  public List<String> getDomainNameList()
  {
    return getStringLinkedList(KEY_DOMAIN_NAME_LIST);
  }

  /**
   * A null list matches every domain. Otherwise the match is an exact String.equals against the
   * account's domain name, so with the list ["example.com"] an account in "sub.example.com" is not
   * selected.
   */
  boolean hasDomain(String domainName, List<String> domainNameList) {
    if( domainNameList==null ) {
      return true;
    }

    return domainNameList.contains(domainName);
  }

  /**
   * Records a distribution list whose share info was not restored; both ntBeforeItems and
   * ntOperationCompleted print the collected set.
   */
  public void addSkippedShareInfo(String dlistname) {
    getContext().addToSet(KEY_SKIPPED_SHAREINFO, dlistname);
  }

  public Set<String> getSkippedShareInfo() {
    return getContext().getSet(KEY_SKIPPED_SHAREINFO);
  }

  /**
   * A fixed id is always reported as present. Any other id is looked up in the collection under
   * KEY_USEDCOS_LIST, filled by addCOS during account selection; a fresh concurrent queue is
   * offered to initAttr as the initial value.
   */
  public boolean hasCOS(String uuid) {
    if(uuid.equals("e00428a1-0c00-11d9-836a-000d93afea2a")) {
      return true;
    }

    Collection<String> cosList = getContext().initAttr(KEY_USEDCOS_LIST, new ConcurrentLinkedQueue<String>());
    return cosList.contains(uuid);
  }

  /**
   * Null ids are ignored and an id already in the collection is not added again, so each COS used
   * by a selected account appears once.
   */
  public void addCOS(String uuid) {
    if(uuid==null) {
      return;
    }

    Collection<String> cosList = getContext().initAttr(KEY_USEDCOS_LIST, new ConcurrentLinkedQueue<String>());
    if(!cosList.contains(uuid)) {
      cosList.add(uuid);
    }
  }

  public static final String KEY_ACCOUNT_NAME_LIST = "accountNameList";
  public static final String KEY_DOMAIN_NAME_LIST = "domainNameList";
  public static final String KEY_USEDCOS_LIST = "usedCOSList";

  /**
   * Each entry may be a mail name, a backup account id, or a mail name and an id separated by one
   * space, because doOperation tries all three forms. The order of the entries also fixes the
   * order in which accounts are restored.
   */
  public void setAccountNameList(String[] accountNameList) {
    removeParameter(KEY_ACCOUNT_NAME_LIST);
    if(accountNameList!=null) {
      for(String account: accountNameList) {
        addToLinkedList(KEY_ACCOUNT_NAME_LIST, account);
      }
    }
  }

  public List<String> getAccountNameList()
  {
    return getStringLinkedList(KEY_ACCOUNT_NAME_LIST);
  }

  /**
   * A null set means no selection list was given, so every account matches.
   */
  boolean hasAccount(String accountName, Set<String> accountNameList) {
    if( accountNameList==null ) {
      return true;
    }

    return accountNameList.contains(accountName);
  }

  @Override
  public void feedback() {
    HashMap<String,Object> feedback = new HashMap<String, Object>();

    feedback.put(NUM_TOTAL_ACCOUNTS, getContext().getAttr(NUM_TOTAL_ACCOUNTS));
    feedback.put(NUM_ACCOUNT_RESTORED_PHASE_1, getContext().getAttr(NUM_ACCOUNT_RESTORED_PHASE_1));
    feedback.put(NUM_ACCOUNT_RESTORED_PHASE_2, getContext().getAttr(NUM_ACCOUNT_RESTORED_PHASE_2));
    feedback.put(NUM_ACCOUNT_RESTORED_PHASE_3, getContext().getAttr(NUM_ACCOUNT_RESTORED_PHASE_3));
    feedback.put(CURRENT_ACCOUNT, getContext().getAttr(CURRENT_ACCOUNT));
    feedback.put(OPERATION_LOG, ZELogWriterOperation.getLogPath(this));
    feedback.put("numItemsRestored", getRestoredZimbraItemsCount());
    feedback.put("numItemsUnrestorable", getUnrestorableZimbraItemsCount());
    feedback.put("numItemsSkipped", getSkippedZimbraItemsCount());
    feedback.put("numDriveItemsRestored", getRestoredDriveItemsCount());
    feedback.put("numDriveItemsUnrestorable", getUnrestorableDriveItemsCount());
    feedback.put("numDriveItemsSkipped", getSkippedDriveItemsCount());
    feedback.put("warningCount", getWarningCount());
    feedback.put("errorCount", getErrorCount());

    setFeedback(feedback);
  }

  @Override
  public boolean isExternalRestore() {
    return true;
  }

  /**
   * Walks the tree to the given depth and throws UnableToReadDirectoryError on the first
   * unreadable directory. With depth 2 from doOperation, the backup root and each direct
   * subdirectory are checked; the call for depth 0 returns at once, so nothing deeper is checked.
   * Plain files are never checked, directories skipped by VfsUtils.skipSystemDirectoryByName are
   * ignored, and a null listing simply ends that branch.
   */
  void checkBackupPermission(String path, int depth) throws OperationBlockingError {
    if(depth==0) {
      return;
    }

    File file = new File(path);
    if( !file.canRead() ) {
      throw new UnableToReadDirectoryError(this, path);
    }

    File[] list = file.listFiles();
    if( list!=null ) {
      for(File entry: list) {
        if(entry.isDirectory() && !VfsUtils.skipSystemDirectoryByName(entry.getName())) {
          checkBackupPermission(entry.getAbsolutePath(), depth - 1);
        }
      }
    }
  }

  @Override
  public void doOperation() throws OperationBlockingError {
    ZELog.backup.info(this, "Starting External Restore");
    ZELog.backup.info(this, "Suite version: " + JalretiaVersion.current.toString() + " commit " + "33625e1289577c00c11d678ee53a468c77326812");
    ZELog.backup.info(this, "ZAL version: " + ZalVersion.current.toString() + " commit " + ZalBuildInfo.COMMIT);
    ZELog.backup.info(this, "Zimbra version: " + ZimbraVersion.FULL_VERSION);

    ZELog.backup.info(this, "Parameters:\n" + TextUtils.dumpMap(getParametersMap()));
    // Flushing these provisioning caches first means the name and id lookups below read current
    // provisioning data, not stale cached entries.
    mProvisioning.flushCache(CacheEntryType.domain, null);
    mProvisioning.flushCache(CacheEntryType.account, null);
    mProvisioning.flushCache(CacheEntryType.cos, null);
    mProvisioning.flushCache(CacheEntryType.server, null);
    mProvisioning.flushCache(CacheEntryType.group, null);
    try {
      checkBackupPermission(getBackupPath(), 2);

      Date date = getDate();
      // The backup is chosen by the operation date; finding none aborts before anything on the
      // server is changed.
      ZEBackupServer serverBackup = ZEBackupServer.getBackup(getBackupPath(), date, mProvisioning);
      if(serverBackup == null) {
        throw new UnableToFindBackupFilesError(this);
      }

      // The destination is this server's own backup directory, which must exist and be writable;
      // otherwise the operation stops before any account is touched.
      File currentBackupDirectory = new File(BackupModule.getInstance().getBackupPath());
      if(!(currentBackupDirectory.exists() && currentBackupDirectory.canWrite())) {
        throw new UnableToWriteOnFolderError(this, currentBackupDirectory.getPath());
      }

      // Chat buddies are restored only when items are restored too.
      if( !restoreOnlyProvisioning() ) {
        setRestoreChatBuddies(true);
      }

      // The backup statistics file must hold a non-empty lastZimbraVersion, or the backup counts
      // as incomplete. OperationBlockingError is rethrown as it is so that IncompleteBackupError
      // stays visible, while any other failure, such as a missing or unreadable file, becomes
      // UnableToReadBackupInfoError with the original exception as its cause.
      try {
        ZEBackupStats sts = new ZEBackupStats(
            mFsProvider.getFile(new AbsolutePath(getBackupPath()).addChild("/backupstat")),
            false);
        String lastZimbraVersion = sts.getStatistics().getString("lastZimbraVersion");

        if(lastZimbraVersion==null || lastZimbraVersion.isEmpty()) {
          throw new IncompleteBackupError(this);
        }
        setBackupZimbraVersion(lastZimbraVersion);
      } catch(OperationBlockingError ex) {
        throw ex;
      } catch(Throwable ex) {
        OperationBlockingError newEx = new UnableToReadBackupInfoError(this);
        newEx.initCause(ex);
        throw newEx;
      }

      // The map is keyed by the infrastructure id of the backed-up server and translates backup
      // ids to ids on this server. The outer finally flushes it even when the restore fails.
      setExternalMap(new ProvisioningBackupMap(serverBackup.getInfrastructureId()));

      try {
        ProvisioningBackupMap extMap = getExternalMap();

        // Resets the used-COS list for this run, so hasCOS only sees COS ids collected from
        // accounts selected below.
        getContext().setAttr(KEY_USEDCOS_LIST, new LinkedList<>() );

        // filter the list of accounts to restore
        List<ZEBAccount> baccountList = new LinkedList<ZEBAccount>();

        try {
          // A null result means the backup holds no accounts, which leaves the map empty and makes
          // the later phases loop over nothing.
          String[] accountIdList = ZEBAccount.list(getBackupPath());
          Map<String, List<ZEBAccount>> mailAccountMap = new LinkedHashMap<String, List<ZEBAccount>>();

          List<String> accountNameList = getAccountNameList();
          Set<String> accountNameSet = null;

          if( accountNameList != null ) {
            accountNameSet = new LinkedHashSet<String>(accountNameList);
          }

          List<String> domainNameList = getDomainNameList();

          if( accountIdList != null ) {
            ZELog.backup.info(this, "Found " + accountIdList.length + " accounts");

            for(String accountId: accountIdList) {
              // Called once per backup account so that a stop request takes effect during a long
              // selection scan.
              checkOperationState();

              ZEBAccount baccount = getResourceManager().getBAccountFromId(getBackupPath(), getBackupBlobsVolume(), accountId);
              // The deleted filter is checked before the system-resource filter, so an account
              // matching both is logged only as deleted.
              if(getFilterDeleteAccount() && baccount.isDeleted()) {
                ZELog.backup.info(this, "Skipping deleted account "+baccount.getZimbraId());
              } else if (getSkipSystemAccount() && baccount.isSystemResource()) {
                ZELog.backup.info(this, "Skipping system resource "+baccount.getZimbraId());
              } else {
                try {
                  baccount.setDate(date);

                  boolean hasId = false;
                  boolean hasNameAndId = false;
                  String nameAndId = null;
                  boolean hasName = hasAccount(baccount.getMailName(), accountNameSet);
                  if( !hasName ){
                    hasId = hasAccount(baccount.getZimbraId(), accountNameSet);
                    if( !hasId ) {
                      nameAndId = String.format("%s %s",
                                        baccount.getMailName(),
                                        baccount.getZimbraId());
                      hasNameAndId = hasAccount(nameAndId, accountNameSet);
                    }
                  }
                  // An account is kept only if the backup holds state for it, one of the three
                  // keys matched, and its domain passes the domain filter.
                  if( baccount.hasState() && (hasName || hasId || hasNameAndId) &&
                      hasDomain(baccount.getDomainName(), domainNameList)) {
                        // group accounts by the key they were selected with
                        String checkKey;
                        // Accounts are grouped by the key that matched, so several backup accounts
                        // sharing a mail name all sit under one key and are restored together when
                        // that key is reached in the selection list.
                        if(hasName) {
                          checkKey = baccount.getMailName();
                        } else if(hasId) {
                          checkKey = baccount.getZimbraId();
                        } else {
                          checkKey = nameAndId;
                        }

                        if( !mailAccountMap.containsKey(checkKey)) {
                          mailAccountMap.put(checkKey, new LinkedList<ZEBAccount>());
                        }
                        mailAccountMap.get(checkKey).add(baccount);

                        // Each selected account adds its COS id to the used-COS list read by
                        // hasCOS; a missing attribute gives null, which addCOS ignores.
                        addCOS(baccount.getAttribute(ProvisioningImp.A_zimbraCOSId));
                  } else {
                    if( baccount.hasState() ) {
                      ZELog.backup.info(this, "Skipping unselected account " + baccount.getMailName());
                    } else {
                      ZELog.backup.info(this, "Skipping empty account " + baccount.getZimbraId());
                    }
                    baccount.close();
                  }

                  baccount.dropUnusedStates();
                } finally {
                  baccount.close();
                }
              }
            }
          }

          // Without a selection list, accounts are taken in the order the backup listed them. With
          // a list, they follow the order of the user's entries, and entries that matched nothing
          // add nothing.
          if( !mailAccountMap.isEmpty() ) {
            if( accountNameSet==null ) {
              for(String key: mailAccountMap.keySet()) {
                baccountList.addAll(mailAccountMap.get(key));
              }
            } else {
              for(String account: accountNameSet) {
                if(account != null) {
                  List<ZEBAccount> zebAccountList = mailAccountMap.get(account);
                  if( zebAccountList != null) {
                    baccountList.addAll(zebAccountList);
                  }
                }
              }
            }
          }

          // The total is counted before account creation, which can still drop accounts, so the
          // restored counters can end below it.
          setNumTotalAccounts(baccountList);
          feedback();

          HSMBlobMover hsmBlobMover = null;
          // The HSM mover is built only when a secondary message volume exists and getObeyHSM() is
          // true, otherwise it stays null and both item phases skip HSM. A ZxError while building
          // it aborts the restore as UnableToInitializeHSMError.
          if(StoreVolume.hasSecondaryMessageVolume() && getObeyHSM()) {
            try {
              hsmBlobMover = new HSMBlobMover(mMailboxManager, mProvisioning, mActivityManager, getContext(), null,
                      mExceptionReceiver, mStoreAccessorProvider, mUpdateOperationStats, mGzipStreamWrapper,
                      mDriveBlobsMoverFactory, mHsmPolicyHandler, mBackupRealTime, mDatabaseAccessor,
                      this, mServerConfig, mZimbraConnectionProvider);
            } catch(ZxError ex) {
              OperationBlockingError newEx = new UnableToInitializeHSMError(this);
              newEx.initCause(ex);
              throw newEx;
            }
          }

          ZELog.backup.info(this, "Restoring server layout (first pass)");
          // The first layout pass runs before any account is created, and restorePostAccount runs
          // only after every account's attributes are restored.
          serverBackup.restore(false, domainNameList, this, configDumpRestorer);

          List<Integer> mailboxIdList = new ArrayList<Integer>();

          ZELog.backup.info(this, "Creating empty accounts");
          // Accounts that cannot be restored are removed from baccountList, so every later phase
          // sees only accounts that exist on this server. An account is removed when it is missing
          // while account provisioning is skipped, or when it lives on another mail host.
          for ( Iterator<ZEBAccount> it = baccountList.iterator(); it.hasNext(); /* empty */)
          {
            ZEBAccount baccount = it.next();

            checkOperationState();

            baccount.setDate(date);

            Account newAccount = mProvisioning.getAccountByName(baccount.getMailName());
            if(newAccount == null) {
              if(getSkipAccountProvisioning()) {
                String msg = "Account "+baccount.getMailName()+" not found with skip account provisioning true: skipping";
                ZELog.backup.warn(this, msg);
                addNote(msg);
                incWarningCount();
                it.remove();
                continue;
              }
              baccount.trialCheck(this);

              ZELog.backup.info(this, "Creating empty account: " + baccount.getMailName());

              // if account doesn't exists create an empty one
              Map<String, Object> attrs = new HashMap<String, Object>();

              // A newly created account is always homed on the current server.
              attrs.put(ProvisioningImp.A_zimbraMailHost, ZEConfig.getCurrentServer());

              // The account counts as a calendar resource if any objectClass value equals
              // zimbraCalendarResource, and then it is created with createCalendarResource.
              boolean isResource = false;
              String[] objClass = baccount.getAttributeArray("objectClass");
              for(int n=0; n<objClass.length; ++n) {
                if(objClass[n].equals("zimbraCalendarResource")) {
                  isResource = true;
                  break;
                }
              }
              // These attributes are copied into the create call only when the backup holds a
              // non-empty value; the rest arrive later through restoreAccountInfo.
              String[] attributesToBeCopiedBeforeCreation = new String[]{
                  ProvisioningImp.A_zimbraSpamIsNotSpamAccount,
                  ProvisioningImp.A_zimbraSpamIsSpamAccount,
                  ProvisioningImp.A_zimbraCOSId,
                  ProvisioningImp.A_zimbraIsSystemResource
              };

              for(String key : attributesToBeCopiedBeforeCreation)
              {
                String value = baccount.getAttribute(key);
                if(StringUtils.isEmpty(value) == false)
                {
                  attrs.put(key, value);
                }
              }

              // External virtual accounts always lose the COS id. For other accounts the backup
              // COS id is translated through the external map, and the result is kept only if that
              // COS exists here; otherwise the account is created with no explicit COS.
              if(attrs.containsKey(ProvisioningImp.A_zimbraCOSId))
              {
                // external virtual accounts are created without a COS; otherwise the COS id
                // is resolved and kept only if it exists on this server
                if ("TRUE".equals(baccount.getAttribute(ProvisioningImp.A_zimbraIsExternalVirtualAccount)))
                {
                  attrs.remove(ProvisioningImp.A_zimbraCOSId);
                }
                else
                {
                  String cosId = (String) attrs.get(ProvisioningImp.A_zimbraCOSId);
                  String resolvedCosId = getExternalMap().resolve(cosId);

                  if (mProvisioning.getCosById(resolvedCosId) == null)
                  {
                    attrs.remove(ProvisioningImp.A_zimbraCOSId);
                  }
                  else
                  {
                    attrs.put(ProvisioningImp.A_zimbraCOSId, resolvedCosId);
                  }
                }
              }
              if(isResource) {
                String[] resAttrList = new String[] {
                  "displayName", ProvisioningImp.A_zimbraCalResType
                };

                for(int n=0; n<resAttrList.length; ++n) {
                  // displayName and the resource type are copied even when the backup has no
                  // value, so a null may be passed in the attribute map.
                  attrs.put(resAttrList[n], baccount.getAttribute(resAttrList[n]));
                }

                newAccount = mProvisioning.createCalendarResource(baccount.getMailName(), null, attrs);
              } else {
                final Map<String, Object> cleanedAttrs = new HashMap<String, Object>(attrs);
                cleanedAttrs.remove(ProvisioningImp.A_objectClass);
                newAccount = mProvisioning.createAccount(baccount.getMailName(), null, cleanedAttrs);
              }

              feedback();
            } else {
              ZELog.backup.info(this, "Skipping creation of already existing account " + baccount.getMailName());

              if(!mProvisioning.onLocalServer(newAccount)) {
                String host = newAccount.getAttr(ProvisioningImp.A_zimbraMailHost);
                String msg = "ZEAccount "+newAccount.getName()+" is stored in another server your must restore it from mailbox "+
                             host+" or delete it and restore it anew.";
                ZELog.backup.warn(this, msg);
                addNote(msg);
                incWarningCount();
                it.remove();
                continue;
              }
            }

            // Maps the backup account id to the id on this server the first time it is seen and
            // flushes the map right away. For an account that already existed, its current id is
            // recorded, and that id can equal the backup id.
            if( !extMap.has(baccount.getZimbraId())) {
              extMap.add(baccount.getZimbraId(), newAccount.getId());

              // immediately flush new resource->map association on provisioning
              extMap.flush();
            }

            // Mailbox ids are kept so that the finally block below can look each mailbox up again
            // and resume real-time backup, indexing and quota, even if a later phase fails.
            Mailbox mbox = mMailboxManager.getMailboxByAccount(newAccount);
            mailboxIdList.add(mbox.getId());

            backupRealTimeManager.disableForMailbox(mbox);
            indexerManager.disableForMailbox(mbox);
          }

          try {

            ZELog.backup.info(this, "Restoring accounts attributes");
            for(ZEBAccount baccount: baccountList) {
              checkOperationState();
              setCurrentAccount(baccount.getMailName());
              feedback();

              baccount.setDate(date);

              // When the resolved id equals the backup id, the account is being restored onto
              // itself and its attributes are left untouched.
              String newId = extMap.resolve(baccount.getZimbraId());
              if(newId.equals(baccount.getZimbraId())) {
                ZELog.backup.info(this, "Restoring account into itself " + baccount.getMailName()+": skipping attribute restoring");
                continue;
              }

              // skip when account provisioning restore is disabled
              if(getSkipAccountProvisioning()) {
                continue;
              }

              ZELog.backup.info(this, "Restoring account attribute of " + baccount.getMailName());
              baccount.restoreAccountInfo(baccount.getMailName(),
                                          null,
                                          true,
                                          this,
                                          mAuthCredentialsRestorer,
                                          mAuthOtpsRestorer,
                                          configDumpRestorer);

              getContext().inc(NUM_ACCOUNT_RESTORED_PHASE_1);
              feedback();
            }

            ZELog.backup.info(this, "Restoring server layout (last pass)");
            serverBackup.restorePostAccount(false, domainNameList, this, configDumpRestorer);

            // Admin repair receives the ids on this server, in baccountList order.
            List<String> accountIdsList = new ArrayList<String>();
            for(ZEBAccount baccount: baccountList) {
              accountIdsList.add(extMap.resolve(baccount.getZimbraId()));
            }
            mAdminRepairAfterRestore.restore(accountIdsList);

            ZELog.backup.info(this, "Every account has been created");
            ZELog.backup.info(this, "From now on you can receive emails and use accounts, expect slowdowns" +
                                    "(items will be added while the user is using his account)");

            Notification nt = ntBeforeItems(CoreModule.debugging());
            mZeNotifier.notify(nt, false);

            if( !restoreOnlyProvisioning() ) {
              ZELog.backup.info("Starting items restoring");
              // Collects OperationBlockingErrors reported by workers. Submission stops once it
              // holds any, and after the visitor ends it is asked to rethrow.
              final ExceptionReceiver exceptionReceiver = new BackupStoreExceptionReceiverImpl();

              // The mover is copied into a final local so the anonymous visitor can capture it.
              final HSMBlobMover finalHsmBlobMover = hsmBlobMover;
              Visitor<AccountToRestore> restoreAccountQueue = new AbstractVisitor<AccountToRestore>()
              {
                @Override
                public void _visit(AccountToRestore accountToRestore)
                {
                  // Each worker renames its thread and sets the log context for its account, and
                  // restores both in the finally block, so pooled threads do not keep another
                  // account's name.
                  String oldThreadName = Thread.currentThread().getName();
                  Thread.currentThread().setName("ZEExternalRestoreOperation RestoreAccount");
                  CurrentZeLogContext.begin().setOperation(accountToRestore.getOperation())
                    .setAccountName(accountToRestore.getAccountName()).freeze();
                  try
                  {
                    setCurrentAccount(accountToRestore.getAccountName());
                    feedback();
                    ZELog.backup.info(accountToRestore.getOperation(),
                      "Restoring common items of account "+ accountToRestore.getAccountName());
                    try
                    {
                      restoreItemsFromExternal(date, accountToRestore.getBAccount(), accountToRestore.getAccountName(),
                        false, accountToRestore.getOperation(), finalHsmBlobMover);
                    }
                    catch (OperationBlockingError operationBlockingError)
                    {
                      ZELog.backup.err(ZEUtils.exceptionToString(operationBlockingError));
                      exceptionReceiver.continueAfterException(operationBlockingError);
                    }
                    catch (Throwable t)
                    {
                      ZELog.backup.err(ZEUtils.exceptionToString(t));
                      throw new RuntimeException(t);
                    }

                    getContext().inc(NUM_ACCOUNT_RESTORED_PHASE_2);
                    feedback();

                    ZELog.backup.info(
                      String.format("Completed restore of common items of account '%s'", accountToRestore.getAccountName()));
                  }
                  finally
                  {
                    Thread.currentThread().setName(oldThreadName);
                    CurrentZeLogContext.end();
                  }
                }
              };
              // At most mConcurrentAccountsRestore accounts are visited at once.
              // mExceptionReceiver is passed to the visitor separately from the local
              // exceptionReceiver used by the worker body.
              MultiThreadVisitor<AccountToRestore> multiThreadVisitor = new MultiThreadVisitor<AccountToRestore>(
                restoreAccountQueue,
                new ThreadLimiter(mActivityManager, mConcurrentAccountsRestore),
                mExceptionReceiver,
                "ExternalRestore");
              multiThreadVisitor.begin();
              try
              {
                // Submission stops at the first reported blocking error, so accounts after it are
                // never queued.
                for(Iterator<ZEBAccount> iAccount = baccountList.iterator(); iAccount.hasNext() && !exceptionReceiver.hasExceptions(); )
                {
                  checkOperationState();
                  ZEBAccount baccount = iAccount.next();
                  final String accountName = baccount.getMailName();
                  multiThreadVisitor.visit(new AccountToRestore(this, accountName, baccount));
                }
              }
              finally
              {
                // end() is called even when submission throws, and throwsBlockingErrorIfNeeded is
                // reached only after that call has returned.
                multiThreadVisitor.end();
              }
              exceptionReceiver.throwsBlockingErrorIfNeeded();
            }

            // Phase 3 runs even in provisioning-only mode, where it restores data sources but no
            // shared items.
            restoreSharedItemsAndDataSources(date, extMap, baccountList, hsmBlobMover);
          } finally {
            for(Integer mboxId: mailboxIdList) {
              Mailbox mbox = mMailboxManager.getMailboxById(mboxId);
              backupRealTimeManager.resumeForMailbox(mbox);
              indexerManager.resumeForMailbox(mbox);

              // Quota is restored last for each mailbox, after real-time backup and indexing have
              // been resumed.
              restoreQuotaForMailbox(mbox);
            }
          }

          ZELog.backup.info(this, "end restoreFromExternalBackup");
        } finally {
          // Every backup account is closed even if one close fails; only the first close error is
          // kept and rethrown after the loop.
          OperationBlockingError operationBlockingError = null;
          for(ZEBAccount baccount: baccountList) {
            try {
              baccount.close();
            } catch (OperationBlockingError e) {
              if (Objects.isNull(operationBlockingError))
                operationBlockingError = e;
            }
          }
          if (Objects.nonNull(operationBlockingError)) {
            throw operationBlockingError;
          }
        }
      } finally {
        // The id map is flushed even when account selection or a later phase failed, keeping the
        // associations already made.
        if(getExternalMap() != null) {
          getExternalMap().flush();
        }
      }
    } catch(OperationBlockingError ex) {
      throw ex;
    } catch(Throwable ex) {
      // Any throwable other than OperationBlockingError is wrapped, so callers of doOperation only
      // ever see OperationBlockingError.
      throw new OperationBlockingError(this, ex);
    }
  }

  /**
   * Skipped in provisioning-only mode. When quotaManager.resumeForMailbox returns false, the quota
   * is read again from the backup, using the external map, resource manager, backup path and blobs
   * volume.
   */
  private void restoreQuotaForMailbox(final Mailbox mbox) throws OperationBlockingError {
    if (!restoreOnlyProvisioning()) {
      if (!quotaManager.resumeForMailbox(mbox)) {
        quotaManager.readBackupToRestoreQuota(getExternalMap(), mbox, getResourceManager(), getBackupPath(), getBackupBlobsVolume());
      }
    }
  }

  /**
   * A failure to suspend indexing is only logged as a warning and never interrupts the restore.
   */
  private void disableIndexingForMailbox(Mailbox mbox) {
    Try.of(() -> {
      mbox.suspendIndexing();
      ZELog.backup.debug("Indexing disabled for mailbox " + mbox.getMailboxData() + " during restore");
      return true;
    }).ifFailure(e -> ZELog.backup.warn("Unable to disable indexing for mailbox "+mbox.getMailboxData()+":\n"+ZEUtils.exceptionToString(e)));
  }

  /**
   * As with disabling, a failure to resume indexing is logged as a warning and not thrown.
   */
  private void resumeIndexingForMailbox(Mailbox mbox) {
    Try.of(() -> {
      mbox.resumeIndexing();
      ZELog.backup.debug("Indexing resumed for mailbox " + mbox.getMailboxData() + " after restore");
      return true;
    }).ifFailure(e -> ZELog.backup.warn("Unable to resume indexing for mailbox "+mbox.getMailboxData()+":\n"+ZEUtils.exceptionToString(e)));
  }

  @Override
  public Tag getUndeletedTag(Mailbox mbox)
  {
      // Any caller of getUndeletedTag on this operation gets UnsupportedOperationException.
      throw new UnsupportedOperationException();
  }

  /**
   * Feeds every account into a consumer queue of mConcurrentAccountsRestore workers. Before each
   * add the producer checks the operation state and rethrows a stored error, so the first failure
   * stops submission. finish() runs in a finally block, the receiver is checked once more
   * afterwards, and an InterruptedException becomes an OperationBlockingError.
   */
  private void restoreSharedItemsAndDataSources(
      final Date date,
      final ProvisioningBackupMap extMap,
      final List<ZEBAccount> baccountList,
      final HSMBlobMover hsmBlobMover) throws OperationBlockingError
  {
    ExceptionReceiver exceptionReceiver = new SingleExceptionReceiver();
    ConsumerQueue<ZEBAccount> consumerQueue = mActivityManager.createNewConsumerQueue(
        baccount -> restoreSharedItemsAndDataSourcesForAccount(date, extMap, hsmBlobMover, baccount, exceptionReceiver),
        mConcurrentAccountsRestore,
        1000,
        "External restore - Restore shared items and data sources"
    );
    try
    {
      try
      {
        for(ZEBAccount baccount: baccountList) {
          checkOperationState();
          exceptionReceiver.throwsBlockingErrorIfNeeded();

          consumerQueue.add(baccount);
        }
      }
      finally
      {
        consumerQueue.finish();
      }
      exceptionReceiver.throwsBlockingErrorIfNeeded();
    }
    catch (InterruptedException e)
    {
      throw new OperationBlockingError(e);
    }
  }

  /**
   * Runs on a queue worker and never throws an OperationBlockingError; it hands it to the receiver
   * instead. It also returns at once if another worker already failed. The phase 3 counter goes up
   * only when the account is mapped to a new id and the destination account exists.
   */
  private void restoreSharedItemsAndDataSourcesForAccount(
    Date date,
    ProvisioningBackupMap extMap,
    HSMBlobMover hsmBlobMover,
    ZEBAccount baccount,
    ExceptionReceiver exceptionReceiver)
  {
    try
    {
      if (exceptionReceiver.hasExceptions()) {
        return;
      }
      checkOperationState();
      setCurrentAccount(baccount.getMailName());
      feedback();

      if( !restoreOnlyProvisioning() ) {
        ZELog.backup.info(String.format(
            "Restoring shared items of account %s",
            baccount.getMailName()));
        // Passing true restores only the item types kept back by the common pass, then fixes
        // contact groups.
        restoreItemsFromExternal(date, baccount, baccount.getMailName(), true, this, hsmBlobMover);
      }

      String newId = extMap.resolve(baccount.getZimbraId());
      // Accounts restored onto themselves keep their current data sources, identities and quota.
      if(newId.equals(baccount.getZimbraId())) {
        ZELog.backup.info(String.format(
            "Restoring account into itself %s: skipping datasources,identities,quota",
            baccount.getMailName()));
        return;
      }
      ZELog.backup.info(String.format(
          "Restoring shared datasources of account %s",
          baccount.getMailName()));
      ZEBAccount dstBAccount = null;
      try {
        BackupModule.getInstance();
        // The destination backup account is opened through the resource manager and closed in the
        // finally block below, even on the early return.
        dstBAccount = BackupModule.getResourceManager().getBAccountFromId(newId);

        Account newAccount = mProvisioning.getAccountById(newId);
        if(newAccount==null) {
          String info = String.format(
              "The destination account %s has not be found. Skipping restore...",
              newId);
          ZELog.backup.warn(info);
          addNote(info);
          return;
        }

        try {
          // A failed post-item restore only adds a warning, and the counter below is still
          // incremented.
          baccount.restoreAccountInfoPostItems(newAccount, dstBAccount, this);
        } catch(OperationBlockingError ex) {
          incWarningCount();
          ZELog.backup.warn(String.format(
              "Unable to restore datasources,identities,quota of on account %s(%s):\n%s",
              baccount.getMailName(),
              baccount.getZimbraId(),
              ZEUtils.exceptionToString(ex)));
        }

      } finally {
        if(dstBAccount != null) {
          dstBAccount.close();
        }
      }
      getContext().inc(NUM_ACCOUNT_RESTORED_PHASE_3);
      feedback();
    }
    catch (OperationBlockingError e)
    {
      exceptionReceiver.continueAfterException(e);
    }
  }

  /**
   * Shared by all worker threads, so with several workers this holds whichever account wrote last.
   */
  private void setCurrentAccount(String account) {
    getContext().setAttr(CURRENT_ACCOUNT, account);
  }

  private void setNumTotalAccounts(List<ZEBAccount> baccountList) {
    getContext().setAttr(NUM_TOTAL_ACCOUNTS, baccountList.size());
  }

  /**
   * Restores one account's backed-up items into the mailbox of dstAccount. A missing account or
   * mailbox only adds a note and returns. Per-item failures are recorded as unrestorable and the
   * loop goes on. Any other failure is logged and rethrown as OperationBlockingError, and the tag
   * rename list for the account is reset before and after the run.
   */
  public void restoreItemsFromExternal(Date date, ZEBAccount srcAccount, String dstAccount, boolean mountpoint, ZERestoreOperation op, HSMBlobMover hsmBlobMover) throws OperationBlockingError {
    // op, not this, receives the context values, so the caller's operation records the last
    // account handled.
    op.getContext().setAttr("lastAccountId", srcAccount.getZimbraId());

    op.resetTagToRename(dstAccount);

    op.getContext().setAttr("restored_hack_7_8_list", null);

    // The log context is opened here and closed in the outer finally, so every log line for this
    // pass carries the operation and destination account.
    CurrentZeLogContext.begin().setOperation(op).setAccountName(dstAccount).freeze();
    try {
      OperationContext zContext = mProvisioning.createZContext();

      Account newAccount = mProvisioning.getAccountByName(dstAccount);
      if(newAccount==null) {
        String info = "The destination account " + dstAccount + " has not be found. Skipping restore...";
        ZELog.backup.warn(op, info);
        addNote(info);
        return;
      }

      Mailbox mbox;
      try {
        mbox = Mailbox.getByAccount(newAccount);
      } catch (ZimbraException e) {
        ZELog.backup.warn(this,
                "Cannot get mailbox for account " + newAccount + ". Skipping.");
        ZELog.backup.debug(this,
                ZEUtils.exceptionToString(e));
        addNote("Skipped account "+newAccount);
        return;
      }

      // Quota is disabled on the mailbox before items are written, and doOperation turns it back
      // on through restoreQuotaForMailbox.
      quotaManager.disableForMailbox(mbox);

      ZEBAccount dstBAccount = null;
      try {
        BackupModule.getInstance();
        dstBAccount = BackupModule.getResourceManager().getBAccountFromId(newAccount.getId());
        // The destination backup map is opened in append mode, with force-as-external taken from
        // op, so the restored items are added to what the destination already holds.
        dstBAccount.getMap(op.getForceAsExternalRestore()).appendMode();

        Iterator<Integer> itemIterator = srcAccount.itemList(false, this).iterator();
        // HSM runs during this pass only when the policy allows it for op and a mover exists.
        boolean hsmCanBeApplied = hsmCanBeApplied(op) && Objects.nonNull(hsmBlobMover);
        int counter = 0;
        while(itemIterator.hasNext()) {
          op.checkOperationState();
          // The counter is 1 for the first item and is passed to the map flush and HSM checks
          // before each item, so both run at intervals during long accounts.
          counter++;
          flushMapIfNeeded(dstBAccount, counter);
          if (hsmCanBeApplied) {
            applyHSMIfNeeded(counter, hsmBlobMover, mbox);
          }
          Integer id = itemIterator.next();
          ZEBItem bitem = srcAccount.getBItem(id);
          try {
            if(!bitem.isDeleted()) {
              // item types 13 and 18 are restored only in the mountpoint pass
              if(mountpoint) {
                if(bitem.getType() == 13 || bitem.getType() == 18) {
                  bitem.restore(mbox, zContext, true, dstBAccount, date, op, null, false);
                }
              } else {
                // The common pass restores every non-deleted type except those two. Across the
                // pass with mountpoint false and the pass with true, each non-deleted item is
                // therefore restored once.
                if(bitem.getType() != 13 && bitem.getType() != 18) {
                  bitem.restore(mbox, zContext, true, dstBAccount, date, op, null, false);
                }
              }
            }
          } catch(OperationBlockingError ex) {
            // One failing item is logged and added to op's unrestorable list by account and item
            // id; the bitem is still closed and the loop goes on.
            ZELog.backup.warn(this, "Unable to restore item " + id + ", account " + dstAccount+ "(" + srcAccount.getZimbraId() + "):\n" + ZEUtils.exceptionToString(ex));
            op.addUnrestorableItem(srcAccount.getZimbraId(), srcAccount.getMailName(), id);
          } finally {
            bitem.close();
          }
        }

        // For each old-to-new pair: if a tag called the new name exists, it is renamed to the old
        // name and back to the new name. If none exists, the tag with the old name is renamed to
        // the new name. Each failure is logged per tag and does not stop the others.
        Map<String, String> tagToRename = op.getTagToRename(dstAccount);
        if(tagToRename !=null) {
          for( String oldname: tagToRename.keySet() ) {
            try {
              String newName = tagToRename.get(oldname);
              boolean renamed = false;
              try{
                Item tag = mbox.getTagByName(zContext, newName);
                mbox.rename(zContext, tag.getId(), tag.getType(), oldname, tag.getFolderId());
                mbox.rename(zContext, tag.getId(), tag.getType(), newName, tag.getFolderId());
                renamed = true;
              }catch(NoSuchItemException ignored){}
              if(!renamed) {
                 Item tag = mbox.getTagByName(zContext, oldname);
                 mbox.rename(zContext, tag.getId(), tag.getType(), newName, tag.getFolderId());
              }
            } catch(Throwable ex) {
              ZELog.backup.warn(op, "Unable to rename tag: "+ ZEUtils.exceptionToString(ex));
            }
          }
        }

        // Contact groups are fixed only in the mountpoint pass, after shared items exist; drive
        // items are restored only in the common pass.
        if(mountpoint) {
          srcAccount.fixContactGroups(mbox, dstBAccount, zContext, op);
        }

        if(!mountpoint) {
          // Drive items use the operation's own date, backup path and external map rather than the
          // date argument passed to this method.
          mDriveItemsRestorer.restoreItems(getDate(), getBackupPath(), getBackupBlobsVolume(), srcAccount.getZimbraId(), srcAccount.getMailName(),
            dstBAccount.getZimbraId(), getExternalMap(), true, false, getDriveRestorerCallback(op));
        }

        // A final HSM run covers items restored after the last interval-based run.
        if (hsmCanBeApplied) {
          applyHSMWithoutExceptions(hsmBlobMover, mbox);
        }
      } finally {
        if(dstBAccount != null) {
          dstBAccount.close();
        }
      }
    } catch( OperationBlockingError ex ) {
      ZELog.backup.err(this, "Exception: " + ZEUtils.exceptionToString(ex));
      throw ex;
    } catch( Throwable ex ) {
      ZELog.backup.err(this, "Exception: " + ZEUtils.exceptionToString(ex));
      OperationBlockingError newEx = new OperationBlockingError(this, ex);
      throw newEx;
    } finally {
      CurrentZeLogContext.end();
      op.resetTagToRename(dstAccount);
    }
  }

  @Override
  public boolean isVisibleByUser() {
    return true;
  }

  /**
   * Must be called before doOperation, since the worker pools read the field when they are built.
   */
  public void setConcurrentAccountsRestore(int concurrentAccountsRestore) {
    mConcurrentAccountsRestore = concurrentAccountsRestore;
    setParameter(KEY_CONCURRENT_ACCOUNTS_RESTORE, concurrentAccountsRestore);
  }

  /**
   * Only stored as a parameter here.
   */
  public void setMaxFileSize(int maxFileSize) {
    setParameter(KEY_MAX_FILE_SIZE, maxFileSize);
  }

  public void setSkipAccountProvisioning(Boolean skip) {
    setParameter( KEY_SKIP_ACCOUNT_PROVISIONING, skip );
  }

  public void setSkipDomainProvisioning(Boolean skip) {
    setParameter(KEY_SKIP_DOMAIN_PROVISIONING, skip);
  }

  /**
   * Defaults to false. When true, doOperation skips accounts that do not yet exist and leaves the
   * attributes of existing ones untouched.
   */
  public boolean getSkipAccountProvisioning() {
    return (boolean) getParameter( KEY_SKIP_ACCOUNT_PROVISIONING, false );
  }

  /**
   * Defaults to false when the parameter was never set.
   */
  public boolean getSkipDomainProvisioning() {
    return (boolean) getParameter(KEY_SKIP_DOMAIN_PROVISIONING, false);
  }

  /**
   * Immutable work unit handed to the multi-thread visitor. It carries the operation so the worker
   * can set the log context and call restoreItemsFromExternal with the right operation.
   */
  private static class AccountToRestore
  {
    private final ZEExternalRestoreOperation mOperation;
    private final String                     mAccountName;
    private final ZEBAccount                 mBaccount;

    public ZEExternalRestoreOperation getOperation()
    {
      return mOperation;
    }

    public String getAccountName()
    {
      return mAccountName;
    }

    public ZEBAccount getBAccount()
    {
      return mBaccount;
    }

    public AccountToRestore(ZEExternalRestoreOperation operation, String accountName, ZEBAccount baccount)
    {
      mOperation = operation;
      mAccountName = accountName;
      mBaccount = baccount;
    }
  }
}
