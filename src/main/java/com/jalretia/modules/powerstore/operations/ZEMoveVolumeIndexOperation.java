/*
 * Runs a job that moves the indexes of a source volume onto a destination volume by wrapping an
 * IndexVolumeMover with state checks, progress feedback and a completion notification. doOperation
 * first refuses to run when HSM is not enabled on the local server of a network-type install. It
 * then calls checkOperationState, hands the move to the mover, and checks state again before
 * publishing feedback and logging the completion text. checkOperationState honours a user stop and
 * re-measures free space on the destination through the VolumeSpaceLeftAudit built in the
 * constructor. Failures inside the try leave doOperation as an OperationBlockingError attached to
 * this operation.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.FreeSpaceUnderThresholdError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.PowerstoreOperationStoppedOnNEError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.drive.services.DriveIndexService;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.VolumeSpaceLeftAudit;
import com.jalretia.modules.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.modules.powerstore.hsm.IndexVolumeMover;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;

import java.util.HashMap;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.ZimbraException;

public class ZEMoveVolumeIndexOperation extends ZEHSMOperation
{
  public static final String OPERATION_NAME              = "MoveVolumeIndex";
  /**
   * Progress text returned by getFeedbackTemplate, where each ${0,key} slot names a value by key;
   * feedback() copies only numCheckedMailbox and movedIndexes into the feedback map.
   */
  public static final String sProgressTemplate           = " -- \n" +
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
   * Stats block for the completion notification, filled through notificationText; it uses the same
   * keys as the progress template but has no copied-blobs line.
   */
  private static final String MOVE_INDEX_TEMPLATE        =  "- stats -\n" +
                                                            "               involved mailboxes : ${0,numCheckedMailbox}\n" +
                                                            "                      moved items : ${0,numMovedBlobs}\n" +
                                                            "                    moved indexes : ${0,movedIndexes}\n" +
                                                            "                     linked items : ${0,numLinkedBlobs}\n" +
                                                            "                    skipped items : ${0,numSkippedBlobs}\n" +
                                                            "                      mbytes read : ${0,numMBytesRead}\n" +
                                                            "                   mbytes written : ${0,numMBytesWritten}\n" +
                                                            "                     mbytes saved : ${0,numMBytesSaved}\n";

  private final StoreAccessor                    mSourceVolume;
  private final StoreAccessor                    mDestinationVolume;
  private final ActivityManager                  mActivityManager;
  private final BlobMoverExceptionReceiver       mBlobMoverExceptionReceiver;
  /**
   * When present, becomes the receiver's maximum error count in doOperation, before the mover is
   * created.
   */
  private final Optional<Integer>                mReadErrorThreshold;
  /**
   * Obtained from the destination volume, so free-space checks measure the volume being written
   * to, not the one being read.
   */
  private final VolumeSpaceLeftAudit mVolumeSpaceLeftAudit;
  private final ZimbraConnectionProvider         mZimbraConnectionProvider;
  private final VolumeManager                    mVolumeManager;
  private final DriveIndexService                mDriveIndexService;
  /**
   * Passed unchanged to the IndexVolumeMover constructor.
   */
  private final boolean                          mOverwriteIndexDestination;

  @SuppressWarnings("ParameterNumber")
  public ZEMoveVolumeIndexOperation(
    Account requester,
    String origin,
    Provisioning provisioning,
    StoreAccessorProvider storeAccessorProvider,
    ConfigAccessor configAccessor,
    StoreAccessor sourceVolume,
    StoreAccessor destinationVolume,
    MailboxManager mailboxManager,
    ActivityManager activityManager,
    BlobMoverExceptionReceiver blobMoverExceptionReceiver,
    PackageVendor packageVendor,
    ServerConfig serverConfig,
    Optional<Integer> readErrorThreshold,
    ZimbraConnectionProvider zimbraConnectionProvider,
    VolumeManager volumeManager,
    DriveIndexService driveIndexService,
    boolean overwriteIndexDestination,
    ReplicaDataAccessor replicaDataAccessor )
  {
    super(
      requester,
      origin,
      "ZxPowerstore",
      OPERATION_NAME,
      "Moving all volume indexes",
      provisioning,
      storeAccessorProvider,
      configAccessor,
      replicaDataAccessor,
      serverConfig,
      packageVendor,
      mailboxManager
    );
    mSourceVolume = sourceVolume;
    mDestinationVolume = destinationVolume;
    mActivityManager = activityManager;
    mBlobMoverExceptionReceiver = blobMoverExceptionReceiver;
    mReadErrorThreshold = readErrorThreshold;
    mZimbraConnectionProvider = zimbraConnectionProvider;
    mVolumeManager = volumeManager;
    mDriveIndexService = driveIndexService;
    mOverwriteIndexDestination = overwriteIndexDestination;
    // Assigned last because it is obtained from the destination volume and given this operation;
    // checkOperationState depends on it.
    mVolumeSpaceLeftAudit = mDestinationVolume.getVolumeSpaceLeftAudit( this );
  }


  @Override
  protected String getFeedbackTemplate()
  {
    return sProgressTemplate;
  }

  @Override
  public OperationGroupSet getOperationGroups()
  {
    return new OperationGroupSet( OperationGroup.POWERSTORE, OperationGroup.MOVE, OperationGroup.INDEX, OperationGroup.VOLUME );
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
    // Only these two counters are copied from the context; the other keys in sProgressTemplate
    // receive no value from this method.
    HashMap<String,Object> feedback =  new HashMap<String,Object>();
    feedback.put( "numCheckedMailbox", getContext().getAttr( "numCheckedMailbox" ) );
    feedback.put( "movedIndexes", getContext().getAttr( "movedIndexes" ) );
    setFeedback( feedback );
  }

  @Override
  public Notification ntOperationCompleted(boolean debugInfo,long completedTime)
  {
    String              subject;
    String              text;

    subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";

    text = "This is an automated notification from "+ getModuleName()+" about " + getDescName() + ".\n\n";
    text += "Operation " + getDescName() + " Completed." + '\n';
    text += '\n';

    text += "Operation Id: " + getUUId().toString() + '\n';
    text += "Operation Host: " + ZEConfig.getCurrentServer() + '\n';
    // The log path is resolved for this operation, which dedicatedLog() marks as having a log of
    // its own.
    text += "Operation Log path: " + ZELogWriterOperation.getLogPath( this ) + '\n';

    text += addDurationInfo(completedTime);

    text += '\n';

    text += getOperationInfo();
    text += '\n';

    // The stats section follows the source, destination and extra-recipient lines added by
    // getOperationInfo.
    text += notificationText( MOVE_INDEX_TEMPLATE );

    // Debug mode appends full dumps of the parameter and context maps; doOperation passes false
    // when logging, so the logged copy has no dumps.
    if ( debugInfo )
    {
      text += "- debug info -\n";
      text += '\n';
      text += " -- parameters --\n";
      text += TextUtils.dumpMap(getParametersMap());
      text += '\n';
      text += " -- context --\n";
      text += TextUtils.dumpMap(getContext().getMap());
    }

    // Added whether or not debugInfo is set, reminding the reader to confirm that the source
    // directory is empty before removing the volume.
    text += "\n" +
            "Warning: before physically removing the volume make sure to check that " +
            "files all have been moved and that the appropriate directory is empty.";

    return new ZESimpleNotification(
        getNotificationGroup(),
        subject,
        text,
        getOperationCompletedNotificationLevel(),
        getUUId().toString(),
            additionalNotificationEmails()
    );
  }

  @Override
  public void doOperation()
    throws OperationBlockingError
  {
    ZELog.powerstore.info( this, "Operation Started" );
    // Done before the mover is created, so the receiver already holds its limit when the move
    // starts.
    mReadErrorThreshold.ifPresent(mBlobMoverExceptionReceiver::setMaxErrors);

    // Storing the recipient set in the context also makes it appear in the debug context dump.
    getContext().setAttr("notificationMails", additionalNotificationEmails());

    // When the package is not sold by the platform vendor, the install is a network edition and
    // HSM is not enabled for the local server, the operation stops before touching any volume;
    // this throw sits outside the try, so it is not rewrapped.
    if( !packageVendor.isSoldByZimbra() && mConfigAccessor.isNetwork() &&
        !serverConfig.isHSMEnabledOnNE( mProvisioning.getLocalServer() ) )
    {

      String warn = "The operation was interrupted because " +
                     ModuleName.POWERSTORE.getCommercialName() + " must be enabled before " +
                     "being used on Zimbra Network Edition. See " +
                     "http://wiki.vendor.example/wiki/ZxPowerstore:_Hierarchical_Storage_Management#Running_ZxPowerstore_on" +
                     "_Zimbra_Network_Edition for more informations.";
      ZELog.powerstore.crit( this, warn );
      throw new PowerstoreOperationStoppedOnNEError( this );
    }

    try
    {
      // The first check catches a stop request or a full destination before any index is moved.
      checkOperationState();

      final IndexVolumeMover mover =
        new IndexVolumeMover(
          this,
          mActivityManager,
          this.mailboxManager,
          mBlobMoverExceptionReceiver,
          mZimbraConnectionProvider,
          mVolumeManager,
          mDriveIndexService,
          mOverwriteIndexDestination
        );
      // All index moving is delegated here; the mover receives this operation together with the
      // stores and managers it needs.
      mover.moveIndexes( mSourceVolume, mDestinationVolume );

      // The second check makes a stop or low space seen at the end fail the operation instead of
      // reporting completion.
      checkOperationState();

      feedback();
      // Builds the notification text without debug info, with the current time as completion time,
      // only to write it to the log.
      ZELog.powerstore.info( this, "HSM Volume move finished:\n" +
                             ntOperationCompleted( false, System.currentTimeMillis() ).notificationText() );
    }
    catch ( ZimbraException ex )
    {
      // Platform exceptions become the cause of a blocking error for this operation.
      OperationBlockingError newEx = new OperationBlockingError( this );
      newEx.initCause( ex );
      throw newEx;
    }
    catch ( OperationBlockingError ex )
    {
      // Blocking errors, StoppedByUserError among them, keep their own type and are only
      // re-attached to this operation; this catch must stay before the generic Exception catch.
      ex.setOperation( this );
      throw ex;
    }
    catch ( Exception ex )
    {
      // Any other exception is wrapped the same way as platform exceptions.
      OperationBlockingError newEx = new OperationBlockingError( this );
      newEx.initCause( ex );
      throw newEx;
    }
  }

  @Override
  public String getOperationInfo()
  {
    // Adds the volume names to the base info and, only when the set is non-null and non-empty, the
    // comma-joined extra recipients; the final blank line separates this from the stats.
    String text = super.getOperationInfo();

    text += "Source volume: "      + mSourceVolume.getVolumeName()      + '\n';
    text += "Destination volume: " + mDestinationVolume.getVolumeName() + '\n';

    Set<String> additionalNotifications = additionalNotificationEmails();
    if( additionalNotifications != null && additionalNotifications.size() != 0 )
    {
      text += "Additional notifications: " +  StringUtils.join( additionalNotifications, ", " ) + '\n';
    }

    text += '\n';

    return text;
  }

  @Override
  public void checkOperationState()
    throws OperationBlockingError
  {
    // The stop check comes first, so a stopped operation throws StoppedByUserError without
    // measuring the disk.
    if( isOperationStopped() ) {
      throw new StoppedByUserError(this);
    }
    try {
      // Free space is refreshed on every call before the threshold comparison, so each check
      // reflects current destination usage.
      mVolumeSpaceLeftAudit.updateCurrentFreeSpace();
      mVolumeSpaceLeftAudit.checkSpaceLeft();
    } catch(FreeSpaceUnderThresholdError ex) {
      // Logs the available space and the local server's configured threshold, both in MB, then
      // rethrows the original error.
      ZELog.powerstore.crit("Free space is under the threshold. Available Disk Space: " + mVolumeSpaceLeftAudit.getCurrentFreeSpace() + " MB. Threshold: " + serverConfig.getPowerstoreSpaceThreshold( mProvisioning.getLocalServer() ) + " MB.");
      throw ex;
    }
  }
}
