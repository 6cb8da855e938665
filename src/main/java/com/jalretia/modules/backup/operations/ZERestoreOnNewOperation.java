/*
 * Restores an account from backup, as it stood on a given date, into a newly created account with
 * a different name. doOperation refuses a destination name that already resolves to an account,
 * finds the source backup account by id or by name and date, and passes it to restoreOnNewAccount.
 * That method creates the account, replays each backed-up item into the new mailbox while
 * real-time backup, indexing and quota are suspended, restores Drive items and optionally applies
 * HSM. Inputs travel as operation parameters under the KEY_ constants, and the notification and
 * feedback read the counters gathered during the run.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.AccountAlreadyExists;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountOnDateError;
import com.jalretia.lib.Error.UnableToInitializeHSMError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.StubUpdateOperationStats;
import com.jalretia.lib.operations.UpdateLegacyOperationStats;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.ConfigDumpRestorer;
import com.jalretia.modules.backup.ZEBAccount;
import com.jalretia.modules.backup.ZEBItem;
import com.jalretia.modules.backup.analytics.RestoreOnNewAnalytics;
import com.jalretia.modules.backup.cli.DoRestoreOnNewAccount;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.modules.powerstore.hsm.DriveBlobsMoverFactory;
import com.jalretia.modules.powerstore.hsm.HSMBlobMover;
import com.jalretia.modules.powerstore.hsm.HSMPolicyHandler;
import com.jalretia.utils.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Tag;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.ZimbraException;

public class ZERestoreOnNewOperation extends ZERestoreOperation {

  /**
   * Parameter block of the completion mail, filled in by notificationText from the operation's
   * parameters and context; notificationMails is read from the context attribute that doOperation
   * sets.
   */
  private static final String RESTORE_ON_NEW_TEMPLATE =
      "-- parameters --\n"
          + "                           from: ${srcAccountName}\n"
          + "                             to: ${dstAccountName}\n"
          + "                           date: ${humanDate}\n"
          + "                    hide in GAL: ${false,hideInGAL}\n"
          + "  additional notification mails: ${,notificationMails} \n\n";

  private final Provisioning mProvisioning;
  private final MailboxManager mMailboxManager;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final BlobMoverExceptionReceiver mExceptionReceiver;
  private final ActivityManager mActivityManager;
  private final GzipStreamWrapper mGzipStreamWrapper;
  private final VolumeManager mVolumeManager;
  private final DriveBlobsMoverFactory mDriveBlobsMoverFactory;
  private final DriveItemsRestorer mDriveItemsRestorer;
  private final BackupRealTime mBackupRealTime;
  private final HSMPolicyHandler mHsmPolicyHandler;
  private final DatabaseAccessor mDatabaseAccessor;
  private final ServerConfig mServerConfig;
  private final AuthCredentialsRestorer mAuthCredentialsRestorer;
  private final AuthOtpsRestorer mAuthOtpsRestorer;
  private final ZimbraConnectionProvider zimbraConnectionProvider;
  private final ConfigDumpRestorer configDumpRestorer;
  private final RestoreOnNewAnalytics analytics;
  /**
   * Created here rather than injected; its only use is as the stats object handed to each
   * HSMBlobMover built by buildHSMBlobMover.
   */
  private final UpdateLegacyOperationStats mUpdateOperationStats;
  /**
   * These three helpers are built per operation and used in pairs: disable before the item loop,
   * resume in its finally block.
   */
  private final QuotaManagerOnRestore quotaManager;
  private final BackupRealTimeManagerOnRestore backupRealTimeManager;
  private final IndexingManagerOnRestore indexerManager;

  /**
   * Parameter keys shared by the setters and getters below; an empty source id makes doOperation
   * look the account up by name and date instead.
   */
  public static final String KEY_SRC_ACCOUNT_NAME = "srcAccountName";
  public static final String KEY_SRC_ACCOUNT_ID = "srcAccountId";
  public static final String KEY_DST_ACCOUNT_NAME = "dstAccountName";

  public ZERestoreOnNewOperation(
      Account requester,
      String origin,
      Provisioning provisioning,
      MailboxManager mailboxManager,
      StoreAccessorProvider storeAccessorProvider,
      BlobMoverExceptionReceiver exceptionReceiver,
      ChatBackupHelper chatBackupHelper,
      ActivityManager activityManager,
      GzipStreamWrapper gzipStreamWrapper,
      ConfigAccessor configAccessor,
      VolumeManager volumeManager,
      DriveBlobsMoverFactory driveBlobsMoverFactory,
      DriveItemsRestorer driveItemsRestorer,
      BackupRealTime backupRealTime,
      HSMPolicyHandler hsmPolicyHandler,
      DatabaseAccessor databaseAccessor,
      ServerConfig serverConfig,
      AuthCredentialsRestorer authCredentialsRestorer,
      AuthOtpsRestorer authOtpsRestorer,
      ZimbraConnectionProvider zimbraConnectionProvider,
      ConfigDumpRestorer configDumpRestorer,
      RestoreOnNewAnalytics analytics
  ) {
    // Passes the short operation name and the human-readable description that getDescName later
    // returns for the notification subject and body.
    super(requester, origin, "RestoreOnNew", "Restore On New Account", provisioning,
        chatBackupHelper, configAccessor, storeAccessorProvider, volumeManager);
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mStoreAccessorProvider = storeAccessorProvider;
    mExceptionReceiver = exceptionReceiver;
    mActivityManager = activityManager;
    mGzipStreamWrapper = gzipStreamWrapper;
    mVolumeManager = volumeManager;
    mDriveBlobsMoverFactory = driveBlobsMoverFactory;
    mDriveItemsRestorer = driveItemsRestorer;
    mBackupRealTime = backupRealTime;
    mHsmPolicyHandler = hsmPolicyHandler;
    mDatabaseAccessor = databaseAccessor;
    mServerConfig = serverConfig;
    mAuthCredentialsRestorer = authCredentialsRestorer;
    mAuthOtpsRestorer = authOtpsRestorer;
    this.zimbraConnectionProvider = zimbraConnectionProvider;
    this.configDumpRestorer = configDumpRestorer;
    this.analytics = analytics;
    mUpdateOperationStats = new StubUpdateOperationStats();
    this.quotaManager = new QuotaManagerOnRestore();
    this.backupRealTimeManager = new BackupRealTimeManagerOnRestore(mBackupRealTime);
    this.indexerManager = new IndexingManagerOnRestore();
  }

  /**
   * Builds the completion mail from the restore stats, the unrestorable items, the operation info
   * and the parameter template. Each call also reports the run to analytics through sendToMatomo.
   */
  @Override
  public Notification ntOperationCompleted(
      final boolean debugInfo,
      final long completedTime
  ) {

    final String subject = getCommercialModuleName() + " Notification"
        + ", " + getDescName() + " completed.";
    final StringBuilder text = new StringBuilder();

    text
        .append("This is an automated notification from ")
        .append(getModuleName()).append(" about ").append(getDescName()).append(".\n\n")
        .append("Operation ").append(getDescName()).append(" Completed.\n")
        .append("\n")
        .append("Operation Id: ").append(getUUId().toString()).append("\n")
        .append("Operation Host: ").append(ZEConfig.getCurrentServer()).append("\n\n")
        .append("The account ").append(getDstAccountName()).append(" has been restored.\n")
        .append("If experiencing problems with the consistency of its shares, run the 'doFixShares' command of the zxsuite CLI (`zxsuite help backup` for syntax and more informations) as the zimbra user.\n")
        .append(getRestoreStats());

    // The unrestorable-items section is added only when the list text is non-null and non-empty.
    String ur = getUnrestorableItems();
    if (ur != null && ur.length() > 0) {
      text.append("\n -- unrestorable items --\n").append(ur).append("\n");
    }

    text.append("\n")
        .append(getOperationInfo())
        .append(notificationText(RESTORE_ON_NEW_TEMPLATE));

    text.append(getDigestWarningString());

    // With debugInfo set, the raw parameter map and context map are dumped after the normal body.
    if (debugInfo) {
      text
          .append("- debug info -\n")
          .append("\n")
          .append(" -- parameters --\n")
          .append(TextUtils.dumpMap(getParametersMap()))
          .append("\n")
          .append(" -- context --\n")
          .append(TextUtils.dumpMap(getContext().getMap()));
    }

    // Analytics is tracked before the notification object is returned, using the same
    // completedTime the caller passed in.
    sendToMatomo(completedTime, getStartTime());
    return new ZESimpleNotification(
        getNotificationGroup(),
        subject,
        text.toString(),
        getOperationCompletedNotificationLevel(),
        getUUId().toString(),
        additionalNotificationEmails()
    );
  }

  /**
   * Sends the last feedback map, origin, requester address and both timestamps to the analytics
   * tracker, wrapped in Try.of.
   */
  private void sendToMatomo(long completedTime, Long startTime) {
    Try.of(()->analytics.track(mLastFeedback, getOrigin(), getRequesterEmailAddress(), completedTime, startTime ));
  }

  public void setSrcAccountName(String accountName) {
    setParameter(KEY_SRC_ACCOUNT_NAME, accountName);
  }

  /**
   * doOperation calls isEmpty on this value, so it must be set to a non-null string; the empty
   * string selects lookup by name.
   */
  public void setSrcAccountId(String srcAccountId) {
    setParameter(KEY_SRC_ACCOUNT_ID, srcAccountId);
  }

  public String getSrcAccountName() {
    return (String) getParameter(KEY_SRC_ACCOUNT_NAME);
  }

  public String getSrcAccountId() {
    return (String) getParameter(KEY_SRC_ACCOUNT_ID);
  }

  public void setDstAccountName(String accountName) {
    setParameter(KEY_DST_ACCOUNT_NAME, accountName);
  }

  public String getDstAccountName() {
    return (String) getParameter(KEY_DST_ACCOUNT_NAME);
  }

  /**
   * Restores into an account on this system, never an external target.
   */
  @Override
  public boolean isExternalRestore() {
    return false;
  }

  @Override
  protected String getFeedbackTemplate() {
    return DoRestoreOnNewAccount.sProgressTemplate;
  }

  @Override
  public OperationGroupSet getOperationGroups() {
    return new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.RESTORE, OperationGroup.NEW);
  }

  @Override
  public void doOperation() throws OperationBlockingError {
    super.doOperation();

    // Stored in the context so that feedback() and the notification template can read the extra
    // recipients later.
    getContext().setAttr("notificationMails", additionalNotificationEmails());

    Account dstAccount = null;
    // A ZimbraException during lookup counts as "no such account"; any account found aborts the
    // run, so an existing account is never restored over.
    try {
      dstAccount = mProvisioning.getAccountByName(getDstAccountName());
    } catch (ZimbraException e) {
      // account does not exist
    }

    if (dstAccount != null) {
      throw new AccountAlreadyExists(
          new OperationId(getUUId()),
          getDstAccountName()
      );
    }

    ZEBAccount srcAccount;

    Date date = getDate();


    // The id path does not use the date; the date is applied afterwards through setDate for both
    // paths.
    if (getSrcAccountId().isEmpty()) {
      srcAccount = getResourceManager().getBAccountFromName(getSrcAccountName(), date);
    } else {
      srcAccount = getResourceManager().getBAccountFromId(getSrcAccountId());
    }


    if (srcAccount == null) {
      throw new UnableToFindAccountOnDateError(
          this,
          getSrcAccountName(),
          getHumanDate()
      );
    }

    // setDate positions the backup account at the requested date; hasState then reports whether it
    // had any state at that moment.
    srcAccount.setDate(date);

    if (!srcAccount.hasState()) {
      // Closed here because the try/finally below that normally closes it has not been entered
      // yet.
      srcAccount.close();
      throw new UnableToFindAccountOnDateError(
          this,
          getSrcAccountName(),
          getHumanDate()
      );
    }

    try {
      // For a deleted source account the restore date becomes 1000 ms before its real date, so
      // items are read as they were just before that point; getDate() itself is left unchanged.
      if (srcAccount.isDeleted()) {
        date = new Date(srcAccount.getRealDate().getTime() - 1000);
      }
      ZELog.backup.info(
          this,
          "Starting restore on new account: " + getSrcAccountName() + " => " + getDstAccountName()
      );
      restoreOnNewAccount(srcAccount, getDstAccountName(), getNewPassword(), date, this);
      ZELog.backup.info(this, "end restoreOnNewAccount");
    } finally {
      // Releases the source backup account whether the restore succeeds or throws.
      srcAccount.close();
    }
  }

  /**
   * Extends the parent's info with source and destination names; the additional-notifications line
   * appears only for a non-null, non-empty set.
   */
  @Override
  public String getOperationInfo() {
    String ret = super.getOperationInfo();
    ret += "Source account: " + getSrcAccountName() + "\n";
    ret += "Destination account: " + getDstAccountName() + "\n";

    Set<String> notifications = additionalNotificationEmails();
    if (
        notifications != null && notifications.size() != 0
    ) {
      ret += "Additional notifications: " + StringUtils.join(notifications, ", ") + "\n";
    }
    ret += "\n";
    return ret;
  }

  /**
   * Snapshot of the Zimbra and Drive item counters; restoreOnNewAccount calls it once after the
   * account is created and again after the item loop.
   */
  @Override
  public void feedback() {
    HashMap<String, Object> feedback = new HashMap<String, Object>();

    feedback.put("numItemsRestored", getRestoredZimbraItemsCount());
    feedback.put("numItemsSkipped", getSkippedZimbraItemsCount());
    feedback.put("numItemsUnrestorable", getUnrestorableZimbraItemsCount());

    feedback.put("numDriveItemsRestored", getRestoredDriveItemsCount());
    feedback.put("numDriveItemsSkipped", getSkippedDriveItemsCount());
    feedback.put("numDriveItemsUnrestorable", getUnrestorableDriveItemsCount());

    feedback.put("notificationMails", getContext().getAttr("notificationMails"));

    setFeedback(feedback);
  }

  /**
   * Order matters: the account info is restored first to create the account and mailbox, then
   * items, then Drive items, then post-item account info. Any ZimbraException from these steps is
   * rethrown as an OperationBlockingError.
   */
  public void restoreOnNewAccount(
      ZEBAccount srcAccount,
      String dstAccount,
      String newPassword,
      Date date,
      ZERestoreOperation op
  ) throws OperationBlockingError {
    try {
      srcAccount.setDate(date);
      srcAccount.trialCheck(op);
      // Creates the account named dstAccount with newPassword, restoring credentials, OTPs and the
      // config dump through the injected restorers.
      Account newAccount = srcAccount.restoreAccountInfo(
          dstAccount, newPassword,
          true, op,
          mAuthCredentialsRestorer,
          mAuthOtpsRestorer,
          configDumpRestorer
      );
      ZELog.backup.info(this, "Account " + dstAccount + " created, restoring items");
      feedback();
      final OperationContext zContext = mProvisioning.createZContext();
      final Mailbox mbox = Mailbox.getByAccount(newAccount);

      // A missing mailbox raises a RuntimeException, which the ZimbraException handler at the
      // bottom does not convert.
      if (Objects.isNull(mbox)) {
        throw new RuntimeException(newAccount.getName() + " mailbox is null");
      }

      // Backup-side handle of the freshly created account; items are restored against its map, and
      // it is closed in the outer finally.
      ZEBAccount dstBAccount = getResourceManager().getBAccountFromId(newAccount.getId());
      boolean hsmCanBeApplied = hsmCanBeApplied(op);
      HSMBlobMover hsmBlobMover = null;

      try {
        // The HSM mover is built before any suspension, so a build failure leaves nothing to
        // resume.
        if (hsmCanBeApplied) {
          hsmBlobMover = buildHSMBlobMover(op);
        }

        // Suspended for the whole bulk restore and resumed in the finally block below, even when
        // an item or the Drive restore throws.
        backupRealTimeManager.disableForMailbox(mbox);
        indexerManager.disableForMailbox(mbox);
        quotaManager.disableForMailbox(mbox);

        try {
          Iterator<Integer> itemIterator = srcAccount.itemList(false, this).iterator();
          int counter = 0;
          while (itemIterator.hasNext()) {
            // The counter is incremented before use, so the first item sees 1; the feedback
            // update, map flush and HSM pass all key off this running count, and
            // checkOperationState runs before each item.
            counter++;
            op.checkOperationState();
            updateFeedback(counter);
            flushMapIfNeeded(dstBAccount, counter);
            if (hsmCanBeApplied) {
              applyHSMIfNeeded(counter, hsmBlobMover, mbox);
            }
            Integer id = itemIterator.next();
            ZEBItem backupItem = srcAccount.getBItem(id);
            try {
              backupItem.setDate(date);
              backupItem.trialCheck(op);
              // Deleted items are skipped, but they still advance the counter.
              if (!backupItem.isDeleted()) {
                backupItem.restore(mbox, zContext, true, dstBAccount, date, op, null, false);
              }
            } catch (OperationBlockingError ex) {
              logUnableToRestoreZimbraItem(srcAccount.getZimbraId(), dstAccount, id, ex);
              op.addUnrestorableItem(srcAccount.getZimbraId(), srcAccount.getMailName(), id);
            } finally {
              backupItem.close();
            }
          }

          feedback();

          // Drive items use getDate() rather than the local date, so for a deleted source account
          // they use the unadjusted date.
          mDriveItemsRestorer.restoreItems(
              getDate(),
              getBackupPath(),
              getBackupBlobsVolume(),
              srcAccount.getZimbraId(),
              srcAccount.getMailName(),
              dstBAccount.getZimbraId(),
              dstBAccount.getMap(getForceAsExternalRestore()).appendMode(),
              false,
              false,
              getDriveRestorerCallback(op)
          );

          if (hsmCanBeApplied) {
            // A last HSM pass after all items and Drive content are written.
            applyHSMWithoutExceptions(hsmBlobMover, mbox);
          }

          // Failures in post-item account info or contact-group fixing are only logged; the
          // restore still completes.
          try {
            srcAccount.restoreAccountInfoPostItems(newAccount, dstBAccount, op);
            srcAccount.fixContactGroups(mbox, dstBAccount, zContext, op);
          } catch (OperationBlockingError ex) {
            ZELog.backup.warn(
                this,
                "Unable to restore datasources on account " + dstAccount + "(" + srcAccount.getZimbraId() + "):\n"
                    + ZEUtils.exceptionToString(ex)
            );
          }

        } finally {
          backupRealTimeManager.resumeForMailbox(mbox);
          indexerManager.resumeForMailbox(mbox);
          // If resuming quota reports false, the quota is instead read from the backup account,
          // and a failure there is logged rather than thrown.
          if (!quotaManager.resumeForMailbox(mbox)) {
            try {
              quotaManager.readBackupAccountToRestoreQuota(mbox, srcAccount);
            } catch(Exception e) {
              ZELog.backup.warn("Unable to restore quota for mailbox " + mbox.getMailboxData() + ". Error:\n" + ZEUtils.exceptionToString(e));
            }
          }

        }
      } finally {
        // Guarded because getBAccountFromId may return null for the new account.
        if (Objects.nonNull(dstBAccount)) {
          dstBAccount.close();
        }
      }

    } catch (ZimbraException ex) {
      // Wraps the Zimbra failure so callers only see OperationBlockingError, keeping the original
      // as its cause.
      OperationBlockingError newEx = new OperationBlockingError(op, ex);
      newEx.initCause(ex);
      throw newEx;
    }
  }

  /**
   * Any exception while constructing the mover becomes an UnableToInitializeHSMError for op, with
   * the original exception attached as its cause.
   */
  private HSMBlobMover buildHSMBlobMover(ZERestoreOperation op) throws OperationBlockingError {
    try {
      return new HSMBlobMover(
          mMailboxManager,
          mProvisioning,
          mActivityManager,
          getContext(),
          null,
          mExceptionReceiver,
          mStoreAccessorProvider, mUpdateOperationStats, mGzipStreamWrapper, mDriveBlobsMoverFactory,
          mHsmPolicyHandler, mBackupRealTime, mDatabaseAccessor, this, mServerConfig, zimbraConnectionProvider);
    } catch (Exception ex) {
      OperationBlockingError newEx = new UnableToInitializeHSMError(op);
      newEx.initCause(ex);
      throw newEx;
    }

  }

  /**
   * Always throws UnsupportedOperationException for this operation.
   */
  @Override
  public Tag getUndeletedTag(Mailbox mbox) {
    // not supported for restores on a new account
    throw new UnsupportedOperationException();
  }
}
