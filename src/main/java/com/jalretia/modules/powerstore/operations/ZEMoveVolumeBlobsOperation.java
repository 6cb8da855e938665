/*
 * Moves every blob from a source volume to a destination volume through HSMVolumeMover, then, if
 * requested, deduplicates the destination volume across all account mailboxes. doOperation drives
 * the run: it applies the read-error limit, stops on Network Edition unless HSM is enabled there,
 * and calls checkOperationState before each major step and once per mailbox. That check aborts the
 * run when the user stops it or when free space on the destination falls under the threshold. The
 * mover and deduplicator write their counters into the shared operation context, and feedback
 * reads them back for the progress template and the completion notification.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.FreeSpaceUnderThresholdError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.PowerstoreOperationStoppedOnNEError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Notification;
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
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.VolumeSpaceLeftAudit;
import com.jalretia.modules.powerstore.ZEPowerstoreHSMPolicies;
import com.jalretia.modules.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.modules.powerstore.hsm.DriveBlobsMoverFactory;
import com.jalretia.modules.powerstore.hsm.HSMBlobDeduplicator;
import com.jalretia.modules.powerstore.hsm.HSMPolicyHandler;
import com.jalretia.modules.powerstore.hsm.HSMVolumeMover;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * <p>
 * This operation moves all the blobs
 * from one volume to another, optionally deduplicating
 * the destination volume afterwards.
 * </p>
 */
public class ZEMoveVolumeBlobsOperation extends ZEHSMOperation
{
  /**
   * Passed to the base constructor as this operation's name.
   */
  public static final String OPERATION_NAME = "MoveVolumeBlobs";

  private final         StoreAccessor                     mSourceVolume;
  private final         StoreAccessor                     mDestinationVolume;
  private final         ActivityManager                   mActivityManager;
  private final         BlobMoverExceptionReceiver mBlobMoverExceptionReceiver;
  private final         GzipStreamWrapper mGzipStreamWrapper;
  private final         DriveBlobsMoverFactory            mDriveBlobsMoverFactory;
  private final         boolean                           mOnlyDrive;
  private final         BackupRealTime                    mBackupRealTime;
  /**
   * When present, the value becomes the exception receiver's maximum error count at the start of
   * doOperation; when empty, the receiver keeps whatever limit it already has.
   */
  private final         Optional<Integer>                 mReadErrorThreshold;
  /**
   * Free-space audit for the destination volume, created once in the constructor.
   * checkOperationState and the mover use this same instance, so they see the same free-space
   * reading.
   */
  private final         VolumeSpaceLeftAudit              mVolumeSpaceLeftAudit;
  private final         HSMPolicyHandler                  mHsmPolicyHandler;
  private final         DatabaseAccessor mDatabaseAccessor;
  private final         Optional<ZEPowerstoreHSMPolicies> mPolicies;
  private final         ZimbraConnectionProvider          mZimbraConnectionProvider;
  private final         ZENotifier mZeNotifier;
  /**
   * When false, the deduplicator is still constructed, but no mailbox blobs are added and
   * deduplication never runs.
   */
  private final         boolean                           mPerformDeduplicate;

  /**
   * Progress text returned by getFeedbackTemplate; each ${0,key} placeholder is filled from the
   * map that feedback builds, so the keys here must match the keys put there.
   */
  public static final String sProgressTemplate = " -- \n" +
                                                 " Checked Mailboxes:  ${0,numCheckedMailbox}\n" +
                                                 " Moved Blobs:        ${0,numMovedBlobs}\n" +
                                                 " Copied Blobs:       ${0,numCopiedBlobs}\n" +
                                                 " Linked Blobs:       ${0,numLinkedBlobs}\n" +
                                                 " Skipped Blobs:      ${0,numSkippedBlobs}\n" +
                                                 " Moved Indexes:      ${0,movedIndexes}\n" +
                                                 " Total MB Read:      ${0,numMBytesRead}\n" +
                                                 " Total MB Written:   ${0,numMBytesWritten}\n" +
                                                 " Total MB Saved:     ${0,numMBytesSaved}\n";
  /**
   * Statistics block added to the completion notification. Unlike the progress template, it has no
   * copied-blobs line and adds counts for mailboxes of non-local and missing accounts.
   */
  private static final String MOVE_BLOB_TEMPLATE = "- stats -\n" +
                                                   "               involved mailboxes : ${0,numCheckedMailbox}\n" +
                                                   "                      moved items : ${0,numMovedBlobs}\n" +
                                                   "                     linked items : ${0,numLinkedBlobs}\n" +
                                                   "                    skipped items : ${0,numSkippedBlobs}\n" +
                                                   "                     moved indexes: ${0,movedIndexes}\n" +
                                                   "                      mbytes read : ${0,numMBytesRead}\n" +
                                                   "                   mbytes written : ${0,numMBytesWritten}\n" +
                                                   "                     mbytes saved : ${0,numMBytesSaved}\n" +
                                                   "  mailboxes of non-local accounts : ${0,numNonLocalAccount}\n" +
                                                   "    mailboxes of missing accounts : ${0,numMissingAccount}\n";

  public ZEMoveVolumeBlobsOperation(
    final Account requester,
    final String origin,
    final Provisioning provisioning,
    final StoreAccessorProvider storeAccessorProvider,
    final ConfigAccessor configAccessor,
    final StoreAccessor sourceVolume,
    final StoreAccessor destinationVolume,
    final MailboxManager mailboxManager,
    final ActivityManager activityManager,
    final BlobMoverExceptionReceiver blobMoverExceptionReceiver,
    final PackageVendor packageVendor,
    final GzipStreamWrapper gzipStreamWrapper,
    final DriveBlobsMoverFactory driveBlobsMoverFactory,
    final boolean onlyDrive,
    final ServerConfig serverConfig,
    final BackupRealTime backupRealTime,
    final Optional<Integer> readErrorThreshold,
    final HSMPolicyHandler hsmPolicyHandler,
    final DatabaseAccessor databaseAccessor,
    final Optional<ZEPowerstoreHSMPolicies> policies,
    ZimbraConnectionProvider zimbraConnectionProvider,
    ZENotifier zeNotifier,
    boolean performDeduplicate,
    ReplicaDataAccessor replicaDataAccessor
  )
  {
    // Hands the shared services, the module identifier and the description to the base operation,
    // which exposes them as fields such as serverConfig, packageVendor and mailboxManager.
    super(requester, origin, "ZxPowerstore", OPERATION_NAME, "Moving all volume blobs", provisioning, storeAccessorProvider, configAccessor, replicaDataAccessor, serverConfig, packageVendor, mailboxManager);
    mSourceVolume = sourceVolume;
    mDestinationVolume = destinationVolume;
    mActivityManager = activityManager;
    mBlobMoverExceptionReceiver = blobMoverExceptionReceiver;
    mGzipStreamWrapper = gzipStreamWrapper;
    mDriveBlobsMoverFactory = driveBlobsMoverFactory;
    mOnlyDrive = onlyDrive;
    mBackupRealTime = backupRealTime;
    mReadErrorThreshold = readErrorThreshold;
    mHsmPolicyHandler = hsmPolicyHandler;
    mDatabaseAccessor = databaseAccessor;
    mPolicies = policies;
    mZimbraConnectionProvider = zimbraConnectionProvider;
    mPerformDeduplicate = performDeduplicate;
    mZeNotifier = zeNotifier;
    // The audit is bound to the destination volume and to this operation, so free space is always
    // measured where blobs are written.
    mVolumeSpaceLeftAudit = mDestinationVolume.getVolumeSpaceLeftAudit(this);
  }

  @Override
  protected String getFeedbackTemplate()
  {
    return sProgressTemplate;
  }

  @Override
  public OperationGroupSet getOperationGroups()
  {
    return new OperationGroupSet(OperationGroup.POWERSTORE, OperationGroup.MOVE, OperationGroup.BLOB, OperationGroup.VOLUME);
  }

  @Override
  public boolean mustNotify()
  {
    return true;
  }

  @Override
  public boolean dedicatedLog()
  {
    return true;
  }

  @Override
  public void feedback()
  {
    // A raw HashMap is created, which raises the unchecked warning suppressed here.
    @SuppressWarnings("unchecked")
    HashMap<String, Object> feedback = new HashMap();

    feedback.put("numCheckedMailbox", getContext().getAttr("numCheckedMailbox"));
    feedback.put("numMovedBlobs", getContext().getAttr("numMovedBlobs"));
    feedback.put("numCopiedBlobs", getContext().getAttr("numCopiedBlobs"));
    feedback.put("numLinkedBlobs", getContext().getAttr("numLinkedBlobs"));
    feedback.put("numSkippedBlobs", getContext().getAttr("numSkippedBlobs"));
    feedback.put("movedIndexes", getContext().getAttr("movedIndexes"));

    // The counter may be stored as any number type or as text; going through toString and
    // Long.valueOf accepts each of these, and a missing attribute counts as 0.
    Long numBytesRead = Long.valueOf(getContext().getAttr("numBytesRead", 0).toString());
    feedback.put("numBytesRead", numBytesRead);
    feedback.put("numMBytesRead", TextUtils.bytesAsDisplayString(numBytesRead));

    Long numBytesWritten = Long.valueOf(getContext().getAttr("numBytesWritten", 0).toString());
    feedback.put("numBytesWritten", numBytesWritten);
    feedback.put("numMBytesWritten", TextUtils.bytesAsDisplayString(numBytesWritten));

    // Saved bytes are read minus written: 100 MB read and 60 MB written gives 40 MB saved. The
    // value turns negative if more was written than read.
    Long bytesSaved = numBytesRead - numBytesWritten;
    feedback.put("numBytesSaved", bytesSaved);
    feedback.put("numMBytesSaved", TextUtils.bytesAsDisplayString(bytesSaved));

    // Publishes the map, which the base class merges into sProgressTemplate and into
    // notificationText.
    setFeedback(feedback);
  }

  @Override
  public Notification ntOperationCompleted(boolean debugInfo, long completedTime)
  {
    // The subject combines the commercial module name with the operation's description.
    String subject = getCommercialModuleName() + " Notification, " + this.getDescName() + " completed.";
    String text = "This is an automated notification from " + getModuleName() + " about "+ getDescName() + ".\n\n" +
                  "Operation "+ getDescName() + " Completed.\n";

    text += "\n";
    text += "Operation Id: " + getUUId().toString() + "\n";
    text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text += "Operation Log path: " + ZELogWriterOperation.getLogPath(this) + "\n";
    text += addDurationInfo(completedTime);


    text += "\n";
    text += getOperationInfo();

    text += "\n";
    text += notificationText(MOVE_BLOB_TEMPLATE);

    // With debug info, the whole context map is dumped after the parameters; otherwise only the
    // parameters are listed.
    if (debugInfo)
    {
      text += "- debug info -\n";
      text += "\n";
      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());
      text += "\n";
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }
    else
    {
      text += "\n -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());
      text += "\n";
    }

    // Always appended, because the move alone does not prove the source directory is empty.
    text += "\n" + "Warning: before physically removing the volume make sure to check that files all " +
            "have been moved and that the appropriate directory is empty.";

    return new ZESimpleNotification(getNotificationGroup(),
                                    subject,
                                    text,
                                    getOperationCompletedNotificationLevel(),
                                    getUUId().toString(),
                                    additionalNotificationEmails());
  }

  @Override
  public void doOperation() throws OperationBlockingError
  {
    ZELog.powerstore.info(this, "Operation Started");
    // Runs before any blob is read, so the limit already applies to the first read errors.
    mReadErrorThreshold.ifPresent(mBlobMoverExceptionReceiver::setMaxErrors);

    // Keeps the extra recipients in the context so they appear in the context dump and can be read
    // back later.
    getContext().setAttr("notificationMails", additionalNotificationEmails());

    // Applies only when the package is not sold by Zimbra, the server runs Network Edition, and
    // HSM is not enabled for the local server. The run then stops before anything is moved.
    if(!packageVendor.isSoldByZimbra() &&
       mConfigAccessor.isNetwork() &&
       !serverConfig.isHSMEnabledOnNE(mProvisioning.getLocalServer()))
    {
      String warn = "The operation was interrupted because "+
                    ModuleName.POWERSTORE.getCommercialName()+" must be enabled before being used on Zimbra Network Edition. " +
                    "See http://docs.vendor.example/wiki/Hierarchical_Storage_Management#Running_on_Zimbra_Network_Edition for more informations.";
      ZELog.powerstore.crit(this, warn);
      throw new PowerstoreOperationStoppedOnNEError(this);
    }

    try
    {
      // Catches a stop request or low free space before the mover is built.
      checkOperationState();
      // The mover gets the same space audit and the local server's space threshold, so it can
      // apply the same free-space limit while it copies.
      HSMVolumeMover mover = new HSMVolumeMover(
        this,
        mActivityManager,
        mStoreAccessorProvider,
        mVolumeSpaceLeftAudit,
        mailboxManager,
        mBlobMoverExceptionReceiver,
        mGzipStreamWrapper,
        mDriveBlobsMoverFactory,
        mOnlyDrive,
        mBackupRealTime,
        mHsmPolicyHandler,
        mDatabaseAccessor,
        mPolicies,
        mZimbraConnectionProvider,
        serverConfig.getPowerstoreSpaceThreshold(mProvisioning.getLocalServer()),
        mProvisioning
      );

      // The main work: every blob on the source volume is moved to the destination. Counters build
      // up in the shared context while it runs.
      mover.moveBlobs(mSourceVolume, mDestinationVolume);

      checkOperationState();
      // Deduplication is limited to the destination volume's id and shares this operation's
      // context, so its counters go into the same attributes that feedback reads.
      HSMBlobDeduplicator dedup = new HSMBlobDeduplicator(Collections.singletonList(mDestinationVolume.getVolumeId()), getContext(), mStoreAccessorProvider);

      if(mPerformDeduplicate)
      {
        checkOperationState();
        // The dry-run flag is turned off so that duplicates are actually replaced, not just
        // counted.
        dedup.setDryrun(false);
        try
        {
          // Collects one mailbox per account; the state check inside the loop lets a long scan
          // stop between mailboxes.
          HashMap<Account, Mailbox> accountMailboxes = getAccountMailboxIds();
          for (Account account : accountMailboxes.keySet())
          {
            checkOperationState();
            Mailbox mbox = accountMailboxes.get(account);
            dedup.addMailboxBlobs(mbox);
          }
          dedup.doDeduplication(this);
        }
        catch(StoppedByUserError e)
        {
          // A user stop is rethrown so the operation ends; without this catch, the generic handler
          // below would turn it into a failure notice and the run would continue.
          throw e;
        }
        catch (Exception e)
        {
          // a failed deduplication does not fail the move, it only notifies
          ZELog.powerstore.warn(ZEUtils.exceptionToString(e));
          // Sends a warning-level notice with no extra recipients. The move counts as done, and
          // the notice points to running deduplication again on its own.
          ZESimpleNotification notification = new ZESimpleNotification(
            NotificationGroup.POWERSTORE,
            "Deduplication on volume id " + mDestinationVolume.getVolumeId() + " failed",
            "Deduplication after doVolumeToVolumeMove failed, try again using doDeduplicate command",
            SeverityLevel.WARNING,
            "",
            Collections.emptySet()
          );
          mZeNotifier.notify(notification);
        }
      }

      // Final feedback, so the stored progress shows the end totals before the summary is logged.
      feedback();
      // The completion notification is built without debug info only to log its text; it is not
      // sent from here.
      ZELog.powerstore.info(this, "HSM Volume move finished:\n" + ntOperationCompleted(false, System.currentTimeMillis()).notificationText());
    }
    catch (ZimbraException ex)
    {
      // Zimbra errors are wrapped in an operation-level error, keeping the original as the cause.
      OperationBlockingError newEx = new OperationBlockingError(this);
      newEx.initCause(ex);
      throw newEx;
    }
    catch (OperationBlockingError ex)
    {
      // Errors raised inside the mover or deduplicator are tagged with this operation before they
      // are rethrown.
      ex.setOperation(this);
      throw ex;
    }
    catch (Exception ex)
    {
      // Any other failure is wrapped the same way, so doOperation only ever surfaces
      // OperationBlockingError.
      OperationBlockingError newEx = new OperationBlockingError(this);
      newEx.initCause(ex);
      throw newEx;
    }
  }

  @Override
  public String getOperationInfo()
  {
    String text = super.getOperationInfo();

    text += "Source volume: " + mSourceVolume.getVolumeName() + "\n";
    text += "Destination volume: " + mDestinationVolume.getVolumeName() + "\n";

    Set<String> additionalNotifications = additionalNotificationEmails();
    // The recipients line is added only when there is a non-null, non-empty set.
    if (additionalNotifications != null && additionalNotifications.size() != 0) text += "Additional notifications: " + StringUtils.join(additionalNotifications, ", ") + "\n";

    text += "\n";

    return text;
  }

  @Override
  public void checkOperationState() throws OperationBlockingError
  {
    // The stop request is checked first, so a stopped run ends without refreshing the disk-space
    // reading.
    if (isOperationStopped()) throw new StoppedByUserError(this);

    try
    {
      // The reading is refreshed before the check; otherwise the threshold would be compared
      // against stale free space.
      mVolumeSpaceLeftAudit.updateCurrentFreeSpace();
      mVolumeSpaceLeftAudit.checkSpaceLeft();
    }
    catch (FreeSpaceUnderThresholdError ex)
    {
      // Logs the available space and the threshold, both in MB, then rethrows so the operation
      // ends with the space error.
      ZELog.powerstore.crit("Free space is under the threshold. Available Disk Space: " + mVolumeSpaceLeftAudit.getCurrentFreeSpace() +
                            " MB. Threshold: " + serverConfig.getPowerstoreSpaceThreshold(mProvisioning.getLocalServer()) + " MB.");
      throw ex;
    }
  }
}
