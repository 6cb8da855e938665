/*
 * Runs a consistency check of stored blobs as a notifying operation with its own log, walking the
 * store volumes one at a time. Volumes outside the requested list are skipped, and index volumes
 * are counted but not checked. Every other volume goes to one shared ZEPowerstoreCheckBlob, which
 * is given this operation and keeps its counters in the operation context. After the loop it
 * searches deleted stores on full runs, or records requested volumes that do not exist. Those
 * context counters are copied by feedback into the map behind sProgressTemplate, and
 * ntOperationCompleted renders them with CHECK_STORES_TEMPLATE into the completion notification.
 */
package com.jalretia.modules.powerstore.operations;

import com.jalretia.lib.BlobType;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.ha.ReplicaDataAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.ZEPowerstoreCheckBlob;
import com.jalretia.modules.powerstore.analytics.CheckBlobsAnalytics;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.TextUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.ZimbraException;

public class ZECheckBlobOperation extends ZEHSMOperation {

    /**
     * Passed to the superclass constructor twice, in both of its name positions.
     */
    public static final String OPERATION_NAME = "CheckBlobs";

    /**
     * Each ${0,key} placeholder is filled from the map that feedback builds, so a line added here
     * needs a matching key put there. The same template also formats the final summary log line in
     * doOperation.
     */
    public static final String sProgressTemplate
        = " -- \n"
        + " Checked Volumes:                ${0,numCheckedVolumes}/${0,numTotalVolumes}\n"
        + " Checked Mailboxes:              ${0,numCheckedMailbox}/${0,numTotalMailboxes}\n"
        + " Checked Items:                  ${0,numCheckedItems}\n"
        + " Checked Blobs:                  ${0,numCheckedBlobs}\n"
        + " Correct Items:                  ${0,numCorrectItems}\n"
        + " Missing Blobs:                  ${0,numMissingBlobs}\n"
        + " Unexpected Blobs:               ${0,numUnexpectedBlobs}\n"
        + " Unknown Files:                  ${0,numUnknownFiles}\n"
        + " Blobs with wrong digest:        ${0,numWrongDigestBlobs}\n"
        + " Blobs compressed twice:         ${0,doubleCompressionBlobs}\n"
        + " Blobs on deleted volumes:       ${0,numBlobsOnDeletedVolumes}\n"
        + " Incorrect digests fixed:        ${0,incorrectDigestsFixed}\n"
        + " Missing blobs DB fixed:         ${0,numMissingBlobsDBFixed}\n"
        + " Checked Drive Blobs:            ${0,numCheckedDriveBlobs}\n"
        + " Correct Drive Items:            ${0,numCorrectDriveItems}\n"
        + " Missing Drive Blobs:            ${0,numMissingDriveBlobs}\n"
        + " Unexpected Drive Blobs:         ${0,numUnexpectedDriveBlobs}\n"
        + " Drive Blobs with wrong digest:  ${0,numWrongDigestDriveBlobs}\n"
        + " Drive Blobs on deleted volumes: ${0,numDriveBlobsOnDeletedVolumes}\n"
        + " Missing Drive blobs DB fixed:   ${0,numMissingDriveBlobsDBFixed}\n"
        + " Items Per Sec:                  ${0,itemsPerSec}\n";

    @Override
    protected String getFeedbackTemplate() {
        return sProgressTemplate;
    }

    @Override
    public com.jalretia.lib.operations.OperationGroupSet getOperationGroups() {
        return new com.jalretia.lib.operations.OperationGroupSet(OperationGroup.POWERSTORE, OperationGroup.CHECK, OperationGroup.BLOB);
    }

    @Override
    public boolean mustNotify() {
        return true;
    }

    @Override
    public boolean dedicatedLog() {
        return true;
    }

    /**
     * Holds the same counters as the progress template, laid out for the completion notice.
     * ntOperationCompleted appends extra lines to a copy of it only when the context holds
     * non-empty lists of missing volumes, missing mailboxes or empty folders.
     */
    private static final String CHECK_STORES_TEMPLATE
        = "- stats -\n"
        + "                    checked volumes : ${0,numCheckedVolumes}/${0,numTotalVolumes}\n"
        + "                  checked mailboxes : ${0,numCheckedMailbox}/${0,numTotalMailboxes}\n"
        + "                      checked items : ${0,numCheckedItems}\n"
        + "                      checked blobs : ${0,numCheckedBlobs}\n"
        + "                      correct items : ${0,numCorrectItems}\n"
        + "                      missing blobs : ${0,numMissingBlobs}\n"
        + "                   unexpected blobs : ${0,numUnexpectedBlobs}\n"
        + "                      unknown files : ${0,numUnknownFiles}\n"
        + "        blobs with incorrect digest : ${0,numWrongDigestBlobs}\n"
        + "              blobs compressed twice: ${0,doubleCompressionBlobs}\n"
        + "            blobs on deleted volume : ${0,numBlobsOnDeletedVolumes}\n"
        + "            incorrect digests fixed : ${0,incorrectDigestsFixed}\n"
        + "             missing blobs DB fixed : ${0,numMissingBlobsDBFixed}\n"
        + "                checked drive blobs : ${0,numCheckedDriveBlobs}\n"
        + "                correct drive items : ${0,numCorrectDriveItems}\n"
        + "                missing drive blobs : ${0,numMissingDriveBlobs}\n"
        + "             unexpected drive blobs : ${0,numUnexpectedDriveBlobs}\n"
        + "  drive blobs with incorrect digest : ${0,numWrongDigestDriveBlobs}\n"
        + "      drive blobs on deleted volume : ${0,numDriveBlobsOnDeletedVolumes}\n"
        + "       missing drive blobs DB fixed : ${0,numMissingDriveBlobsDBFixed}\n"
        + "                      items per sec : ${0,itemsPerSec}\n";

    /**
     * Null means every volume is checked. When set, doOperation removes the names of existing
     * volumes from this list, so after a run it holds only the requested names that were not
     * found.
     */
    private               List<String>          mVolumesToCheck               = null;
    /**
     * A separate copy of the request, so getOperationInfo still shows what was asked for after
     * doOperation has shrunk mVolumesToCheck.
     */
    private               List<String>          mUserProvidedVolumesToCheck   = null;
    /**
     * Null means all mailboxes; within this class it is passed only to the search for blobs on
     * deleted stores.
     */
    private               List<Integer>         mMailboxesToCheck             = null;
    /**
     * Within this class this flag is only reported, through isSearchOnAllVolumes and
     * getOperationInfo.
     */
    private               Boolean               mSearchAllVolumes             = true;
    private               Boolean               mFixWrongDigests              = false;
    private               Boolean               mFixDBOnMissingBlob           = false;
    private               Boolean               mTracedLog                    = false;
    private               Boolean               mCheckDigests                 = false;
    private               BlobType              mBlobType                     = BlobType.ALL;
    private final         DatabaseAccessor      mDatabaseAccessor;
    private               LegacyBackupStoreProvider    mLegacyBackupStoreProvider;
    private final         DriveStatements            mDriveStatements;
    private final         DriveStoreProvider         mDriveStoreProvider;
    private final         VolumeManager         volumeManager;
    /**
     * Analytics tracker, called only when the non-debug completion notification is built.
     */
    private final         CheckBlobsAnalytics   matomo;

    public ZECheckBlobOperation(
        final Account requester,
        final String origin,
        final Boolean searchAllVolumes,
        final Provisioning provisioning,
        final StoreAccessorProvider storeAccessorProvider,
        final ConfigAccessor config,
        final MailboxManager mailboxManager,
        final DatabaseAccessor databaseAccessor,
        final LegacyBackupStoreProvider legacyBackupStoreProvider,
        final DriveStatements driveStatements,
        final DriveStoreProvider driveStoreProvider,
        final VolumeManager volumeManager,
        final CheckBlobsAnalytics matomo,
        final ReplicaDataAccessor replicaDataAccessor,
        final ServerConfig serverConfig,
        final PackageVendor packageVendor
    ) {
        // The module name and the operation name are fixed here; the remaining collaborators are
        // handed up to the superclass.
        super(
            requester,
            origin,
            "ZxPowerstore",
            OPERATION_NAME,
            OPERATION_NAME,
            provisioning,
            storeAccessorProvider,
            config,
            replicaDataAccessor, serverConfig, packageVendor, mailboxManager
        );

        mDatabaseAccessor = databaseAccessor;
        mSearchAllVolumes = searchAllVolumes;
        mLegacyBackupStoreProvider = legacyBackupStoreProvider;
        mDriveStatements = driveStatements;
        mDriveStoreProvider = driveStoreProvider;
        this.volumeManager = volumeManager;
        this.matomo = matomo;
    }

    public void setVolumesToCheck(List<String> volumesToCheck) {
        // A null argument fails here because the list is copied; to check all volumes, leave this
        // setter uncalled.
        mUserProvidedVolumesToCheck = new ArrayList<>(volumesToCheck);
        // The caller's list object itself is kept, so the removeAll in doOperation changes that
        // same list.
        mVolumesToCheck = volumesToCheck;
    }

    public void setMailboxesToCheck(List<Integer> mailboxesToCheck) {
        mMailboxesToCheck = mailboxesToCheck;
    }

    public List<Integer> getMailboxesToCheck() {
        return mMailboxesToCheck;
    }


    public boolean isSearchOnAllVolumes() {
        return mSearchAllVolumes;
    }

    public Boolean getIsTracedLog()  {
        return mTracedLog;
    }

    public void setIsTracedLog(Boolean tracedLog) {
        mTracedLog = tracedLog;
    }

    public void setCheckDigests(Boolean checkDigests) {
        mCheckDigests = checkDigests;
    }

    public void setBlobType(BlobType blobType) {
        mBlobType = blobType;
    }

    /**
     * Fixing digests needs them checked, so enabling a fix also turns checking on. Passing false
     * later leaves mCheckDigests as it was.
     */
    public void  setFixWrongDigests(boolean fixWrongDigests) {
        mFixWrongDigests = fixWrongDigests;
        if (mFixWrongDigests) {
            mCheckDigests = true;
        }
    }

    public  void setFixDBOnMissingBlob(boolean fixDBOnMissingBlob) {
        mFixDBOnMissingBlob = fixDBOnMissingBlob;
    }

    /// Operation overrides

    @Override
    public SeverityLevel getDedicatedLogLevel() {
        return SeverityLevel.DEBUG;
    }

    @Override
    public Notification ntOperationCompleted(boolean debugInfo, long completedTime) {
        // The subject and the body both use the module and description names supplied by the
        // superclass.
        String subject = getCommercialModuleName() + " Notification, " + getDescName() + " completed.";

        String text =  "This is an automated notification from " + getModuleName() + " about " + getDescName() + ".\n"
            + "\n"
            + "Operation " + getDescName() + " Completed.\n";

            text += "\n";

            text += "Operation Id: " + getUUId().toString() + "\n";
            text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
            text += "Operation Log path: " + ZELogWriterOperation.getLogPath(this) + "\n";

        text += "\n";
        text += getOperationInfo();
        text += "\n";

            String template = CHECK_STORES_TEMPLATE;

            // This attribute is set only at the end of doOperation, and only when a volume list
            // was given, so on full runs the line is never added.
            List<Short> nonExistingVolumes = (List<Short>)getContext().getAttr("nonExistingVolumes");
            if (nonExistingVolumes != null && !nonExistingVolumes.isEmpty())
                template += "     specified unexisting volumes : ${0,nonExistingVolumes}\n";

            // This class never writes these two context sets, so their lines appear only if other
            // code has filled them.
            Set unexistingMailboxes = getContext().getSet("unexistingMailboxes");
            if (unexistingMailboxes != null && !unexistingMailboxes.isEmpty())
                template += "   specified unexisting mailboxes : ${0,unexistingMailboxes}\n";

            Set emptyOrUnexistingFolders = getContext().getSet("emptyOrUnexistingFolders");
            if (emptyOrUnexistingFolders != null && !emptyOrUnexistingFolders.isEmpty())
                template += "  volumes with empty or no folder : ${0,emptyOrUnexistingFolders}\n";

            // notificationText fills the template built above; it runs after the conditional lines
            // are appended so their placeholders are filled too.
            text += notificationText( template );

        if (getNotes() != null && getNotes().length() > 0) {
            text += "\n";

            text += "- notes -\n";
            text += getNotes();
            text += "\n";
        }

        if (debugInfo) {
            text += "- debug info -\n";
            text += "\n";

            text += " -- parameters --\n";
            text += TextUtils.dumpMap( getParametersMap()  );
            text += "\n";
            text += " -- context --\n";
            text += TextUtils.dumpMap(getContext().getMap());
        }

        // Analytics are sent only while building the non-debug notification, never the debug one.
        if (!debugInfo){
            sendToMatomo(completedTime);
        }

        return new ZESimpleNotification(
            getNotificationGroup(),
            subject,
            text,
            getOperationCompletedNotificationLevel(),
            getUUId().toString(),
            additionalNotificationEmails()
        );
    }

    private void sendToMatomo(long completedTime) {
        // The tracking call is wrapped in Try.of and its result is ignored. It reports the context
        // map, origin, requester, the volume list as it stands after the run, and the start and
        // completion times.
        Try.of(
            () -> matomo.track(
                getContext().getMap(),
                getOrigin(),
                getRequesterEmailAddress(),
                mVolumesToCheck,
                completedTime,
                getStartTime()
            )
        );
    }

    @Override
    public void feedback() {
        // Copies each counter from the context under the key the templates use. A counter never
        // set yields a null value in the map.
        HashMap<String, Object> feedback = new HashMap<>();

        feedback.put("numCheckedVolumes", getContext().getAttr("numCheckedVolumes"));
        feedback.put("numTotalVolumes", getContext().getAttr("numTotalVolumes"));
        feedback.put("numCheckedMailbox", getContext().getAttr("numCheckedMailbox"));
        feedback.put("numTotalMailboxes", getContext().getAttr("numTotalMailboxes"));
        feedback.put("numCheckedItems", getContext().getAttr("numCheckedItems"));
        feedback.put("numCheckedBlobs", getContext().getAttr("numCheckedBlobs"));
        feedback.put("numCheckedDriveBlobs", getContext().getAttr("numCheckedDriveBlobs"));
        feedback.put("numCorrectItems", getContext().getAttr("numCorrectItems"));
        feedback.put("numCorrectDriveItems", getContext().getAttr("numCorrectDriveItems"));
        feedback.put("numMissingBlobs", getContext().getAttr("numMissingBlobs"));
        feedback.put("numMissingDriveBlobs", getContext().getAttr("numMissingDriveBlobs"));
        feedback.put("numBlobsOnDeletedVolumes", getContext().getAttr("numBlobsOnDeletedVolumes"));
        feedback.put("numDriveBlobsOnDeletedVolumes", getContext().getAttr("numDriveBlobsOnDeletedVolumes"));
        feedback.put("numUnexpectedBlobs",getContext().getAttr("numUnexpectedBlobs"));
        feedback.put("numUnknownFiles", getContext().getAttr("numUnknownFiles"));
        feedback.put("numUnexpectedDriveBlobs",getContext().getAttr("numUnexpectedDriveBlobs"));
        feedback.put("numWrongDigestBlobs",getContext().getAttr("numWrongDigestBlobs"));
        feedback.put("doubleCompressionBlobs",getContext().getAttr("doubleCompressionBlobs"));
        feedback.put("numWrongDigestDriveBlobs",getContext().getAttr("numWrongDigestDriveBlobs"));
        feedback.put("incorrectDigestsFixed",getContext().getAttr("incorrectDigestsFixed"));
        feedback.put("numMissingBlobsDBFixed",getContext().getAttr("numMissingBlobsDBFixed"));
        feedback.put("numMissingDriveBlobsDBFixed", getContext().getAttr("numMissingDriveBlobsDBFixed"));
        feedback.put("itemsPerSec", getContext().getAttr("itemsPerSec"));

        setFeedback(feedback);
    }

    @Override
    protected void doOperation() throws OperationBlockingError {

        ZELog.powerstore.info(this, "Checking Store Started");
        ZELog.powerstore.info(this, getOperationInfo());

        // Stored in the context so later readers of the context map, such as the analytics call,
        // see the notification recipients.
        getContext().setAttr("notificationMails", additionalNotificationEmails());

        // Every store volume is listed, index volumes included, so numTotalVolumes counts them as
        // well.
        List<StoreVolume> volumes =   StoreVolume.getAll();

        // A single checker is built for the whole run, so the counters it updates add up across
        // all volumes.
        ZEPowerstoreCheckBlob checker =
            new ZEPowerstoreCheckBlob(this, mProvisioning, mStoreAccessorProvider, mDatabaseAccessor, mailboxManager, mLegacyBackupStoreProvider,
                mDriveStatements, mDriveStoreProvider, mBlobType);

        try
        {
            // If the mailbox count fails the exception is dropped and numTotalMailboxes stays
            // unset, so the progress line shows no total.
            int numTotalMailboxes = mailboxManager.getMailboxCount();
            getContext().setAttr("numTotalMailboxes", numTotalMailboxes);
        }catch (ZimbraException ex)
        {
        }

        getContext().setAttr("numTotalVolumes", volumes.size());

        Set<String> existingVolumeIds = new HashSet<>();

        // Each volume name is added to existingVolumeIds before the filter below, so skipped
        // volumes still count as existing when missing names are worked out.
        for (StoreVolume volume : volumes) {
            String volumeName = volume.getName();
            existingVolumeIds.add(volumeName);

            // when a list of volumes is given, only those volumes are checked
            if (mVolumesToCheck != null) {
                if (!mVolumesToCheck.contains(volumeName))
                    continue;
            }

            // Reset for each volume, so the checked-mailbox counter is per volume while
            // numTotalMailboxes covers the whole server.
            getContext().setAttr("numCheckedMailbox", 0);

            // type 10 is an index volume
            if (volume.getType() == 10) {
                // Index volumes still increase numCheckedVolumes, so checked/total reaches the
                // total even though they are not scanned.
                getContext().inc("numCheckedVolumes");
                String skippedIndex = "Skipped index volume " + volume.getId() + " - " + volume.getName();
                addNote(skippedIndex);
                ZELog.powerstore.info(skippedIndex);
                continue;
            }


            getContext().inc("numCheckedVolumes");

            ZELog.powerstore.info(this, "Checking volume: " + volume.getId() + " - " + volume.getName());

            // mCheckDigests is passed in per volume; it is true whenever digest fixing was
            // enabled.
            checker.doCheck(volume, mCheckDigests);

            // The rate and feedback are refreshed after every volume so progress updates while the
            // run is still going.
            updateItemsPerSec();
            feedback();
        }

        // Blobs on deleted stores are searched only on full runs, never when a volume list limits
        // the check.
        if (mVolumesToCheck == null)
            checker.findBlobsOnDeletedStores(volumes, mMailboxesToCheck);

        feedback();

        if (mVolumesToCheck != null) {
            // Example: a request for [vol1, vol2, volX] where only vol1 and vol2 exist leaves
            // [volX], which is stored as nonExistingVolumes.
            mVolumesToCheck.removeAll(existingVolumeIds);
            // what remains are the requested volumes that do not exist
            getContext().setAttr("nonExistingVolumes", mVolumesToCheck);
        }

        // Feedback is refreshed once more so mLastFeedback holds the final counters before they
        // are logged.
        feedback();
        // Formats the last feedback map with the progress template, giving one summary block in
        // the log.
        ZELog.powerstore.info(TextUtils.formatText(sProgressTemplate, mLastFeedback, null) );
        ZELog.powerstore.info(this, "Checking Store Finished");
    }

    /**
     * Works out the rate from all items checked since the operation started, in items per second.
     */
    public void updateItemsPerSec() {
        // If no item has been counted yet, the default of 0 is used.
        Double itemsDone = (double) ((Integer) getContext().getAttr("numCheckedItems", 0)).intValue();
        Double nowTime = (double) System.currentTimeMillis();

        // Example: 5000 items 2000 ms after the start gives 5000 / 2000 * 1000 = 2500.
        Double itemsPerSec = itemsDone / (nowTime - getStartTime())*1000;
        // The pattern keeps at most two decimal places, so 1234.5678 is stored as the text
        // "1234.57".
        DecimalFormat df = new DecimalFormat("#.##");
        getContext().setAttr("itemsPerSec", df.format(itemsPerSec));
    }

    @Override
    public String getOperationInfo() {
        String text = super.getOperationInfo();

        // Reads the untouched copy, so the report shows the request even after doOperation has
        // removed the names of existing volumes.
        String volumes = mUserProvidedVolumesToCheck == null ? "all" : mUserProvidedVolumesToCheck.toString();
        String mailboxes = mMailboxesToCheck == null ? "all" : mMailboxesToCheck.toString();

        text += "Volumes to check: " + volumes + "\n";
        text += "Mailboxes to check: " + mailboxes + "\n";
        text += "Search all volumes: " + mSearchAllVolumes + "\n";
        text += "Traced: " + mTracedLog + "\n";
        // The blob type is shown in lower case in the operation summary.
        text += "Blob type: " + mBlobType.toString().toLowerCase() + "\n";
        text += "\n";
        return text;
    }
    /**
     * Exposes the digest-fixing flag; this class does not read it itself.
     */
    public boolean fixWrongDigests() {
        return mFixWrongDigests;
    }

    /**
     * Exposes the flag for fixing the database on missing blobs; this class does not read it
     * itself.
     */
    public boolean fixDBOnMissingBlob() {
        return mFixDBOnMissingBlob;
    }
}
