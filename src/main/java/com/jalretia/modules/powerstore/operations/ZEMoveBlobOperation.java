/*
 * Runs an HSM blob-move pass over mailboxes. doOperation builds an HSMBlobMover from the custom
 * policies and the injected collaborators, then applies it to each mailbox and its dumpster. When
 * enabled, it afterwards deduplicates those mailboxes' blobs on the secondary volume. Progress
 * counters live in the operation context, which the mover and the stats object update and which
 * feedback, onClose and the notification builders read back. The policy text in mPolicy is built
 * in the constructor and rebuilt whenever setCustomPolicy changes the parameter.
 * checkOperationState runs between steps, so a stop request surfaces as StoppedByUserError, while
 * other failures are wrapped in OperationBlockingError.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.PowerstoreOperationStoppedOnNEError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Notification;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.UpdateLegacyOperationStats;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.ZEPowerstoreHSMPolicies;
import com.jalretia.modules.powerstore.analytics.MoveBlobsAnalytics;
import com.jalretia.modules.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.modules.powerstore.hsm.DriveBlobsMoverFactory;
import com.jalretia.modules.powerstore.hsm.HSMBlobDeduplicator;
import com.jalretia.modules.powerstore.hsm.HSMBlobMover;
import com.jalretia.modules.powerstore.hsm.HSMPolicy;
import com.jalretia.modules.powerstore.hsm.HSMPolicyHandler;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.ZimbraException;

public class ZEMoveBlobOperation extends ZEHSMOperation
{
  public static final String OPERATION_NAME = "MoveBlobs";
  /**
   * Progress template filled from the map that feedback() builds; each placeholder key here is one
   * that feedback() puts into that map.
   */
  public static final String sProgressTemplate = " -- \n" +
          " Checked Mailboxes:  ${0,numCheckedAccounts}/${??,numTotalAccounts}\n" +
          " Affected Mailboxes: ${0,numUpAccounts}/${??,numTotalAccounts}\n" +
          " Last Account:       ${,currentAccount}\n" +
          " Policies:           ${,currentPolicy}\n" +
          " Moved Blobs:        ${0,numMovedBlobs}\n" +
          " Copied Blobs:       ${0,numCopiedBlobs}\n" +
          " Linked Blobs:       ${0,numLinkedBlobs}\n" +
          " Skipped Blobs:      ${0,numSkippedBlobs}\n" +
          " Total Data Read:    ${0,numMBytesRead} [${0,numBytesRead} bytes]\n" +
          " Total Data Written: ${0,numMBytesWritten} [${0,numBytesWritten} bytes]\n" +
          " Total Data Saved:   ${0,numMBytesSaved} [${0,numBytesSaved} bytes]\n";
  /**
   * Summary template appended by ntOperationCompleted; its keys are the same names that onClose
   * stores as parameters on outcome 0.
   */
  private static final String MOVE_BLOB_TEMPLATE = "- stats -\n" +
          "                    moved items: ${0,numMovedBlobs}\n" +
          "                   linked items: ${0,numLinkedBlobs}\n" +
          "                  skipped items: ${0,numSkippedBlobs}\n" +
          "                    mbytes read: ${0,numMBytesRead}\n" +
          "                 mbytes written: ${0,numMBytesWritten}\n" +
          "                   mbytes saved: ${0,numMBytesSaved}\n";
  /**
   * Parameter key holding the list of custom policy strings, written by setCustomPolicy and read
   * back by getCustomPolicies.
   */
  private static final String KEY_HSM_CUSTOM_POLICY = "customHSMPolicy";

  private final Provisioning mProvisioning;
  private final ActivityManager mActivityManager;
  private final BlobMoverExceptionReceiver mExceptionReceiver;
  private final GzipStreamWrapper mGzipStreamWrapper;
  private final DriveBlobsMoverFactory mDriveBlobsMoverFactory;
  private final BackupRealTime mBackupRealTime;
  /**
   * When present, doOperation applies it as the exception receiver's maximum error count before
   * the mover is built.
   */
  private final Optional<Integer> mReadErrorThreshold;
  private final HSMPolicyHandler mHsmPolicyHandler;
  private final DatabaseAccessor mDatabaseAccessor;
  private final UpdateLegacyOperationStats mUpdateOperationStats;
  private final MoveBlobsAnalytics matomo;
  /**
   * Filled by unboxing the Boolean constructor argument, so a null performDeduplicate throws
   * NullPointerException during construction.
   */
  private final boolean mPerformDeduplicate;
  private final ZENotifier mZeNotifier;
  private final ZimbraConnectionProvider zimbraConnectionProvider;

  /**
   * Stays null until doOperation fills it from getAccountMailboxIds; each entry maps an account to
   * the mailbox processed for it.
   */
  private HashMap<Account, Mailbox> mAccountMailboxes;
  /**
   * Readable description of the effective policies, or a fixed fallback message when they could
   * not be built; shown in feedback and notifications.
   */
  private String mPolicy;


  public ZEMoveBlobOperation(final Account   requester,
                             final String    origin,
                             final Provisioning provisioning,
                             final StoreAccessorProvider storeAccessorProvider,
                             final MailboxManager mailboxManager,
                             final ActivityManager     activityManager,
                             final BlobMoverExceptionReceiver exceptionReceiver,
                             final ConfigAccessor configAccessor,
                             final GzipStreamWrapper gzipStreamWrapper,
                             final PackageVendor packageVendor,
                             final DriveBlobsMoverFactory driveBlobsMoverFactory,
                             final ServerConfig serverConfig,
                             final BackupRealTime backupRealTime,
                             final Optional<Integer> readErrorThreshold,
                             final HSMPolicyHandler hsmPolicyHandler,
                             final DatabaseAccessor databaseAccessor,
                             final ZENotifier zeNotifier,
                             final MoveBlobsAnalytics matomo,
                             final Boolean performDeduplicate,
                             final ZimbraConnectionProvider zimbraConnectionProvider,
                             final ReplicaDataAccessor replicaDataAccessor
  )
  {
    super(requester, origin, "ZxPowerstore",
          OPERATION_NAME,
          "Move Blobs",
          provisioning,
          storeAccessorProvider,
          configAccessor,
          replicaDataAccessor,
          serverConfig,
          packageVendor, mailboxManager
    );
    mProvisioning = provisioning;
    mActivityManager = activityManager;
    mExceptionReceiver = exceptionReceiver;
    mGzipStreamWrapper = gzipStreamWrapper;
    mDriveBlobsMoverFactory = driveBlobsMoverFactory;
    mBackupRealTime = backupRealTime;
    mReadErrorThreshold = readErrorThreshold;
    mHsmPolicyHandler = hsmPolicyHandler;
    mDatabaseAccessor = databaseAccessor;
    this.matomo = matomo;
    mPerformDeduplicate = performDeduplicate;
    mZeNotifier = zeNotifier;
    this.zimbraConnectionProvider = zimbraConnectionProvider;

    // Computed here so feedback and notifications already have policy text before any call to
    // setCustomPolicy.
    refreshPolicy();
    // The stats object receives this operation and is later handed to the mover, which reports
    // through it.
    mUpdateOperationStats = new MoveBlobOperationStats(this);
  }

  /**
   * Any exception while building the policies collapses into the fallback text, so neither the
   * constructor nor setCustomPolicy fails because of policy lookup.
   */
  private void refreshPolicy() {
    try {
      mPolicy = new ZEPowerstoreHSMPolicies(mProvisioning.getLocalServer(), getCustomPolicies()).toString();
    }
    catch (Exception e)
    {
      mPolicy = "Couldn't retrieve policy";
    }
  }

  @Override
  protected String getFeedbackTemplate()
  {
    return sProgressTemplate;
  }

  @Override
  public OperationGroupSet getOperationGroups()
  {
    return new OperationGroupSet(OperationGroup.POWERSTORE, OperationGroup.MOVE, OperationGroup.BLOB);
  }

  @Override
  public boolean mustNotify() {
    return true;
  }

  @Override
  public Notification ntOperationStarted( boolean debugInfo ) {
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " started.";
    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n";
    text += "Operation " + getDescName() + " Started.\n";
    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    // The log path line is added only when the operation writes a dedicated log.
    if( dedicatedLog() ) {
      text += "Operation Log path: " + ZELogWriterOperation.getLogPath(this) + "\n";
    }
    text += "Monitor Command: " + getMonitorCommand() + "\n";
    text += "\n";
    text += getOperationInfo();
    text += "\n";

    // Debug mode appends raw dumps of the parameter map and the context map after the normal body.
    if( debugInfo ) {
      text += "- debug info -\n";

      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());

      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }

    // The start notice is always sent at INFORMATION severity, tagged with the operation UUID and
    // any additional recipients.
    return new ZESimpleNotification( getNotificationGroup(), subject, text, SeverityLevel.INFORMATION, getUUId().toString(), additionalNotificationEmails() );
  }

  @Override
  public Notification ntOperationCompleted( boolean debugInfo, long completedTime ) {
    String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";
    String text = "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n\n";
    text += "Operation " + getDescName() + " Completed.\n";
    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text += addDurationInfo(completedTime);
    text += "\n";
    text += getOperationInfo();


    text += notificationText(MOVE_BLOB_TEMPLATE);

    // The isFallbackQuery context set holds policy strings; each one adds its own warning line to
    // the message.
    if( getContext().hasAttr("isFallbackQuery") ) {
      text += "\n";
      for (String s : (Set<String>) getContext().getSet("isFallbackQuery")) {
        text += "Warning: The policy [" + s
            + "] specified can slow down the operation";
        text += "\n";
      }
    }

    // Policies that failed during the run, collected by the exception receiver; any entry marks
    // the operation as having a warning.
    Map<HSMPolicy, String> failedPolicies = mExceptionReceiver.getFailedPolicies();

    if( !failedPolicies.isEmpty() ) {
      setHasWarning();
      text += "\n";
      text += " -- failed policies --\n";
      for (Map.Entry<HSMPolicy, String> pair : failedPolicies.entrySet()) {
        text += " - " + pair.getKey().toString() + " : " + pair.getValue() + "\n";
      }
      text += "\n";
    }

    // Severity rises to ERROR only when every policy failed: with 3 policies and 3 failures it is
    // ERROR, while 2 of 3 keeps the default level plus the warning flag.
    SeverityLevel severityLevel = getOperationCompletedNotificationLevel();
    try {
      ZEPowerstoreHSMPolicies hsmPolicies =
          new ZEPowerstoreHSMPolicies(mProvisioning.getLocalServer(), getCustomPolicies());

      if (!failedPolicies.isEmpty() && failedPolicies.size() == hsmPolicies.getSize()) {
        severityLevel = SeverityLevel.ERROR;
      }
    } catch (ZxError ignored){
      //nothing to do here
    }

    if( debugInfo ) {
      text += "- debug info -\n";

      text += "\n";
      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());

      text += "\n";
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }

    // Tracking runs only on the non-debug rendering, after the message text is complete.
    if(!debugInfo) sendToMatomo(completedTime);

    return new ZESimpleNotification( getNotificationGroup(), subject, text, severityLevel, getUUId().toString(), additionalNotificationEmails() );
  }

  private void sendToMatomo(long completedTime) {
    // The tracking call is wrapped in Try.of and its result is discarded. It reports the context
    // map, the origin, the requester, the failed policy keys and the run's timing.
    Try.of(
        () -> this.matomo.track(
        this.getContext().getMap(),
        getOrigin(),
        getRequesterEmailAddress(),
        this.mExceptionReceiver.getFailedPolicies().keySet(),
        completedTime,
        getStartTime()
    ));
  }

  @Override
  public void feedback()
  {
    HashMap<String, Object> feedback = new HashMap<String, Object>();
    feedback.put("numTotalAccounts", getContext().getAttr("numTotalAccounts"));
    feedback.put("numCheckedAccounts", getContext().getAttr("numCheckedAccounts"));
    feedback.put("numUpAccounts", getContext().getAttr("numUpAccounts"));
    feedback.put("numMovedBlobs", getContext().getAttr("numMovedBlobs"));
    feedback.put("numCopiedBlobs", getContext().getAttr("numCopiedBlobs"));
    feedback.put("numLinkedBlobs", getContext().getAttr("numLinkedBlobs"));
    feedback.put("numSkippedBlobs", getContext().getAttr("numSkippedBlobs"));
    feedback.put("currentPolicy", mPolicy);
    // The byte counters may be stored as any numeric type, so they go through toString and
    // Long.valueOf; a missing attribute defaults to 0.
    Long numBytesRead = Long.valueOf(getContext().getAttr("numBytesRead", 0).toString());
    feedback.put("numBytesRead", numBytesRead);
    feedback.put("numMBytesRead", TextUtils.bytesAsDisplayString(numBytesRead));
    Long numBytesWritten = Long.valueOf(getContext().getAttr("numBytesWritten", 0).toString());
    feedback.put("numBytesWritten", numBytesWritten);
    feedback.put("numMBytesWritten", TextUtils.bytesAsDisplayString(numBytesWritten));
    // Saved bytes are read minus written, so 10,000,000 read and 4,000,000 written give 6,000,000.
    // The value goes negative when more is written than read.
    Long bytesSaved = numBytesRead - numBytesWritten;
    feedback.put("numBytesSaved", bytesSaved);
    feedback.put("numMBytesSaved", TextUtils.bytesAsDisplayString(bytesSaved) );
    feedback.put("currentAccount", getContext().getAttr("currentAccount"));
    setFeedback(feedback);
  }

  @Override
  public void doOperation() throws OperationBlockingError
  {
    ZELog.powerstore.info(this, "Operation Started");

    // The threshold is set before the mover exists, so the receiver's error limit already holds
    // for the first mailbox.
    mReadErrorThreshold.ifPresent(mExceptionReceiver::setMaxErrors);

    // The extra notification addresses are stored in the context, where the context dumps and the
    // tracking call can see them.
    getContext().setAttr("notificationMails", additionalNotificationEmails());

    // NE Check
    if (!packageVendor.isSoldByZimbra()) {
      // On Network Edition, with HSM not enabled for the local server, the run logs a critical
      // message and aborts before any mover or mailbox work.
      if (mConfigAccessor.isNetwork() && (!serverConfig.isHSMEnabledOnNE(mProvisioning.getLocalServer()))) {
        String warn = "The operation was interrupted because " + ModuleName.POWERSTORE.getCommercialName() +
            " must be enabled before being used on Zimbra Network Edition." +
            " See http://wiki.example/wiki/Hierarchical_Storage_Management#Running_on_Zimbra_Network_Edition for more informations.";
        ZELog.powerstore.crit(this, warn);
        throw new PowerstoreOperationStoppedOnNEError(this);
      }
    }

    try {

      final List<String> customPolicies = getCustomPolicies();

      final HSMBlobMover mover;
      // A ZxError from the mover's constructor is rethrown as OperationBlockingError with the
      // original as its cause.
      try {
        mover = new HSMBlobMover(
            mailboxManager,
            mProvisioning,
            mActivityManager,
            getContext(),
            customPolicies,
            mExceptionReceiver,
            mStoreAccessorProvider,
            mUpdateOperationStats,
            mGzipStreamWrapper,
            mDriveBlobsMoverFactory,
            mHsmPolicyHandler,
            mBackupRealTime,
            mDatabaseAccessor,
            this,
            serverConfig,
            this.zimbraConnectionProvider
        );
      } catch (ZxError ex) {
        OperationBlockingError newEx = new OperationBlockingError(this);
        newEx.initCause(ex);
        throw newEx;
      }

      // The operation checks for a stop once before the mailbox list is loaded, which can be
      // costly.
      checkOperationState();

      mAccountMailboxes = getAccountMailboxIds();
      // The total is stored and feedback is pushed before the loop, so progress shows a
      // denominator from the first account.
      getContext().setAttr("numTotalAccounts", mAccountMailboxes.size());
      feedback();
      Collection<Mailbox> mailboxes = new ArrayList<>();
      for (Account account : mAccountMailboxes.keySet()) {
        // Stops are honoured between accounts only; a mailbox already being processed runs through
        // both applyHSM calls.
        checkOperationState();
        Mailbox mbox = mAccountMailboxes.get(account);
        // If this is configured, we keep a collection of the mailbox
        // to avoid loading it again during deduplication
        if (this.mPerformDeduplicate) {
          mailboxes.add(mbox);
        }
        // Regular items are processed first, then the dumpster items of the same mailbox.
        mover.applyHSM(mbox);
        mover.applyHSMOnDumpster(mbox);
        getContext().inc("numUpAccounts");
        getContext().inc("numCheckedAccounts");
        // The account name is set after processing, so currentAccount names the last account
        // finished rather than the one in progress.
        getContext().setAttr("currentAccount", account.getName());
      }

      Optional<StoreAccessor> secondaryStore = mStoreAccessorProvider.getSecondaryStore();
      // Deduplication needs both the flag and a configured secondary store; without a secondary
      // store the collected mailboxes are simply dropped.
      if (this.mPerformDeduplicate && secondaryStore.isPresent()) {
        String secondaryVolumeId = secondaryStore.get().getVolumeId();
        // The deduplicator is restricted to the single secondary volume id, so only blobs on that
        // volume are considered.
        HSMBlobDeduplicator dedup = new HSMBlobDeduplicator(Collections.singletonList(secondaryVolumeId), getContext(), mStoreAccessorProvider);
        mailboxes.forEach(dedup::addMailboxBlobs);
        checkOperationState();
        // Dry run is switched off, so the deduplication actually changes stored blobs rather than
        // only reporting.
        dedup.setDryrun(false);
        // A failed deduplication does not fail the operation. It is logged as a warning and a
        // POWERSTORE notification advises running doDeduplicate instead.
        try {
          dedup.doDeduplication(this);
        } catch (Exception e) {
          ZELog.powerstore.warn(ZEUtils.exceptionToString(e));
          ZESimpleNotification notification = new ZESimpleNotification(
              NotificationGroup.POWERSTORE,
              "Deduplication on volume id " + secondaryVolumeId + " failed",
              "Deduplication after doMoveBlobs failed, try again using doDeduplicate command",
              SeverityLevel.WARNING,
              "",
              Collections.emptySet()
          );
          mZeNotifier.notify(notification);
        }
      }

    } catch (ZimbraException ex) {
      OperationBlockingError newEx = new OperationBlockingError(this);
      newEx.initCause(ex);
      throw newEx;
    } catch (OperationBlockingError ex) {
      throw ex;
    } catch (Exception ex) {
      OperationBlockingError newEx = new OperationBlockingError(this);
      newEx.initCause(ex);
      throw newEx;
    }
  }

  @Override
  public String getOperationInfo()
  {
    // The base info is extended with the policy text, the custom policy list and any extra
    // notification addresses, and ends with a blank line.
    String text = super.getOperationInfo();
    text += "Policy: " + mPolicy + "\n";
    final List<String> customPolicies = getCustomPolicies();
    // A single entry gets the "Custom Policy" label and several get "Custom Policies", joined by
    // commas; a null or empty list prints the no-custom-policy line.
    if( Objects.nonNull(customPolicies) && !customPolicies.isEmpty()) {
      if (customPolicies.size() > 1) {
        text += "Custom Policies: ";
      }
      else {
        text += "Custom Policy: ";
      }
      text += getCustomPolicies().stream().collect(Collectors.joining(", ")) + "\n";
    }
    else {
      text += "Custom Policy: No custom policy set\n";
    }
    final Set<String> additionalNotifications = additionalNotificationEmails();
    // Extra recipients are listed only when the set is non-null and non-empty.
    if( additionalNotifications != null && additionalNotifications.size() != 0 ) {
      text += "Additional notifications: " + StringUtils.join(additionalNotifications, ", ") + "\n";
    }
    text += "\n";

    return text;
  }

  /**
   * The parameter is cast unchecked, so a value that is not a List<String> fails only where its
   * elements are used.
   */
  @SuppressWarnings("unchecked")
  protected List<String> getCustomPolicies(){
    return (List<String>) getParameter(KEY_HSM_CUSTOM_POLICY);
  }

  public void setCustomPolicy(List<String> policies){
    setParameter(KEY_HSM_CUSTOM_POLICY, policies);
    // The policy text is rebuilt right after the parameter changes, so later feedback and
    // notifications reflect the new list.
    refreshPolicy();
  }

  @Override
  public void onClose(int outcome)
  {
    // Only outcome 0 copies the final counters and formatted byte sizes into the parameters; every
    // other outcome leaves them untouched.
    switch( outcome ) {
      case 0:
        {

          // Missing byte counters default to 0, so saved bytes here equal read minus written, as
          // in feedback().
          long bytesRead = Long.parseLong(this.getContext().getAttr("numBytesRead", 0).toString());
          long bytesWritten = Long.parseLong(this.getContext().getAttr("numBytesWritten", 0).toString());

          this.setParameter("numMovedBlobs", getContext().getAttr("numMovedBlobs"));
          this.setParameter("numLinkedBlobs", getContext().getAttr("numLinkedBlobs"));
          this.setParameter("numSkippedBlobs", getContext().getAttr("numSkippedBlobs"));
          this.setParameter("numMBytesRead", TextUtils.bytesAsDisplayString(bytesRead));
          this.setParameter("numMBytesWritten", TextUtils.bytesAsDisplayString(bytesWritten));
          this.setParameter("numMBytesSaved", TextUtils.bytesAsDisplayString(bytesRead - bytesWritten));
        }
    }
  }

  @Override
  public void checkOperationState() throws OperationBlockingError
  {
    // A stopped operation becomes StoppedByUserError, which doOperation calls before loading
    // mailboxes and before each account.
    if( isOperationStopped() ) {
      throw new StoppedByUserError(this);
    }
  }
}
