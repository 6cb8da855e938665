/*
 * Restores items that a backup marks as deleted back into the live mailbox and drive storage of
 * one account, as an operation. Setters store the account name, date window and target-folder
 * choice as operation parameters, and the completion notification and operation info read them
 * back. doOperation resolves the live and backup accounts, opens a logging context and calls
 * undelete. undelete walks the backup's deleted-item list and dispatches each id by kind: mail
 * items go into timestamped folders or their original folder, drive files go into one new drive
 * folder, and chat and account ids are ignored. HSM policies may be applied both during and after
 * the walk.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.BackupRealTime;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.BlockingQuotaException;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToFindAccountOnDateError;
import com.jalretia.lib.Error.UnableToInitializeHSMError;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.StubUpdateOperationStats;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.ZEBAccount;
import com.jalretia.modules.backup.ZEBItem;
import com.jalretia.modules.backup.cli.DoUndelete;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.BackupChatItemId;
import com.jalretia.modules.backup.v2.BackupDriveItemId;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemInterpreter;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.DateSelector;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.OnTimeDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveNodeType;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.utils.DriveNameConflictStrategy;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.StubVolumeSpaceLeftAudit;
import com.jalretia.modules.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.modules.powerstore.hsm.DriveBlobsMoverFactory;
import com.jalretia.modules.powerstore.hsm.HSMBlobMover;
import com.jalretia.modules.powerstore.hsm.HSMPolicyHandler;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.Tag;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.ZimbraConnectionProvider;
import org.openzal.zal.exceptions.NoSuchFolderException;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Undelete operation. Every option lives in the inherited parameter map under the KEY_ constants,
 * so values set before the run are what doOperation, the notification and the info text read.
 */
public class ZEUndeleteOperation extends ZERestoreOperation {

    /**
     * Parameter keys. The PRINTABLE keys hold display strings that the date setters write next to
     * the raw Date values.
     */
    public static final String KEY_ACCOUNT_NAME = "accountName";
    public static final String KEY_UNDELETE_START_DATE = "undeleteStartDate";
    public static final String KEY_UNDELETE_END_DATE = "undeleteEndDate";
    public static final String KEY_UNDELETE_START_DATE_PRINTABLE = "undeleteStartDatePrintable";
    public static final String KEY_UNDELETE_END_DATE_PRINTABLE = "undeleteEndDatePrintable";
    public static final String KEY_TARGET_ORIGINAL_FOLDER = "targetOriginalFolder";
    public static final String KEY_UNDELETE_TAG = "undeleteTag";

    /**
     * Notification body for the parameters section. Each ${...} placeholder names a parameter key,
     * so the printable date keys must be set through the date setters for this text to show dates.
     */
    private static final String UNDELETE_OPERATION =
            "- parameters - \n" +
            "                        account: ${" + KEY_ACCOUNT_NAME + "}\n" +
            "                     start date: ${" + KEY_UNDELETE_START_DATE_PRINTABLE + "}\n" +
            "                       end date: ${" + KEY_UNDELETE_END_DATE_PRINTABLE + "}\n" +
            "         target original folder: ${" + KEY_TARGET_ORIGINAL_FOLDER + "}\n" +
            "  additional notification mails: ${None,notificationMails} \n\n";

    /**
     * Collaborators kept only to build HSMBlobMover and drive restore objects inside undelete.
     * provisioning and storeAccessorProvider are also handed to the superclass.
     */
    private final MailboxManager           mMailboxManager;
    private final BlobMoverExceptionReceiver   mExceptionReceiver;
    private final Provisioning              mProvisioning;
    private final StoreAccessorProvider  mStoreAccessorProvider;
    private final ActivityManager           mActivityManager;
    private final GzipStreamWrapper         mGzipStreamWrapper;
    private final DriveBlobsMoverFactory mDriveBlobsMoverFactory;
    private final DriveItemsRestorer mDriveItemsRestorer;
    private final DriveUserFactory mDriveUserFactory;
    private final DriveAccessorProvider mDriveAccessorProvider;
    private final HSMPolicyHandler mHsmPolicyHandler;
    private final BackupRealTime mBackupRealTime;
    private final DatabaseAccessor mDatabaseAccessor;
    /**
     * Created in the constructor rather than injected, and passed only to the HSMBlobMover built
     * before the item loop.
     */
    private final StubUpdateOperationStats mUpdateOperationStats;
    private final ServerConfig mServerConfig;
    private final ZimbraConnectionProvider zimbraConnectionProvider;

    public ZEUndeleteOperation(MailboxManager mailboxManager,
                               BlobMoverExceptionReceiver exceptionReceiver,
                               Account requester,
                               String origin,
                               Provisioning provisioning,
                               StoreAccessorProvider storeAccessorProvider,
                               ChatBackupHelper chatBackupHelper, ConfigAccessor configAccessor,
                               ActivityManager activityManager, GzipStreamWrapper gzipStreamWrapper,
                               VolumeManager volumeManager,
                               DriveBlobsMoverFactory driveBlobsMoverFactory,
                               DriveItemsRestorer driveItemsRestorer,
                               DriveUserFactory driveUserFactory,
                               DriveAccessorProvider driveAccessorProvider,
                               HSMPolicyHandler hsmPolicyHandler, BackupRealTime backupRealTime,
                               DatabaseAccessor databaseAccessor, ServerConfig serverConfig,
                               ZimbraConnectionProvider zimbraConnectionProvider) {
        // "Undelete" is passed for both name arguments of the restore base.
        super(requester, origin, "Undelete", "Undelete", provisioning, chatBackupHelper,
              configAccessor, storeAccessorProvider, volumeManager
        );
        mMailboxManager = mailboxManager;
        mExceptionReceiver = exceptionReceiver;
        mProvisioning = provisioning;
        mStoreAccessorProvider = storeAccessorProvider;
        mActivityManager = activityManager;
        mGzipStreamWrapper = gzipStreamWrapper;
        mDriveBlobsMoverFactory = driveBlobsMoverFactory;
        mDriveItemsRestorer = driveItemsRestorer;
        mDriveUserFactory = driveUserFactory;
        mDriveAccessorProvider = driveAccessorProvider;
        mHsmPolicyHandler = hsmPolicyHandler;
        mBackupRealTime = backupRealTime;
        mDatabaseAccessor = databaseAccessor;
        mServerConfig = serverConfig;
        this.zimbraConnectionProvider = zimbraConnectionProvider;
        // Each operation instance gets its own stats object, so counts are not shared between
        // runs.
        mUpdateOperationStats = new StubUpdateOperationStats();
    }


    @Override
    protected String getFeedbackTemplate() {
        // Progress text comes from the command-line command's shared template.
        return DoUndelete.sProgressTemplate;
    }

    @Override
    public OperationGroupSet getOperationGroups() {
        // Registers the operation under three groups at once: BACKUP, RESTORE and UNDELETE.
        return new OperationGroupSet(OperationGroup.BACKUP, OperationGroup.RESTORE, OperationGroup.UNDELETE);
    }

    /**
     * Builds the completion mail. The body is, in order: header, operation id and host, restore
     * stats, the unrestorable-items section, digest warnings, operation info, the filled parameter
     * template and, only when debugInfo is true, raw dumps of the parameters and context maps.
     */
    @Override
    public Notification ntOperationCompleted(boolean debugInfo, long completedTime) {
        String subject = getCommercialModuleName()
                + " Notification, " + this.getDescName() + " completed.";

        String text= "This is an automated notification from "
                + this.getModuleName() + " about " + this.getDescName() + ".\n\n"
                + "Operation " + this.getDescName() + " Completed.\n";

        text = text + "\n";
        text = text + "Operation Id: " + this.getUUId().toString() + "\n";
        text = text + "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
        text = text + "\n";
        text = text + getRestoreStats();

        // The unrestorable-items section is added only when that list is non-null and non-empty,
        // so a fully successful run has no such heading.
        if (getUnrestorableItems() != null && getUnrestorableItems().length() > 0) {
            text = text + "-- unrestorable items --\n";
            text = text + getUnrestorableItems();
            text = text + "\n";
        }

        text = text + getDigestWarningString();
        text = text + getOperationInfo();
        text = text + notificationText(UNDELETE_OPERATION);

        if (debugInfo) {
            text = text + "- debug info -\n";
            text = text + "\n";
            text = text + " -- parameters --\n";
            text = text + TextUtils.dumpMap(getParametersMap());
            text = text + "\n";
            text = text + " -- context --\n";
            text = text + TextUtils.dumpMap(getContext().getMap());
        }

        return new ZESimpleNotification(getNotificationGroup(), subject, text,
                getOperationCompletedNotificationLevel(),
                this.getUUId().toString(), this.additionalNotificationEmails()
        );
    }

    /**
     * Stored as a Boolean. If this setter is never called, isTargetOriginalFolder falls back to
     * false.
     */
    public void setTargetOriginalFolder(boolean targetOriginalFolder) {
        this.setParameter(KEY_TARGET_ORIGINAL_FOLDER, targetOriginalFolder);
    }

    public void setAccountName(String accountName) {
        setParameter(KEY_ACCOUNT_NAME, accountName);
    }

    public String getAccountName() {
        return (String) getParameter(KEY_ACCOUNT_NAME, null);
    }

    /**
     * Stores the raw date and also a display string for the notification template. Null means no
     * lower bound and is shown as "first available".
     */
    public void setUndeleteStartDate(Date date) {
        setParameter(KEY_UNDELETE_START_DATE, date);

        if (date == null) {
            this.setParameter(KEY_UNDELETE_START_DATE_PRINTABLE, "first available");
        } else {
            this.setParameter(KEY_UNDELETE_START_DATE_PRINTABLE, DateUtils.createDateFormat().format(date));
        }
    }

    public Date getUndeleteStartDate() {
        return (Date) getParameter(KEY_UNDELETE_START_DATE, null);
    }

    /**
     * Mirror of setUndeleteStartDate for the upper bound. Null is shown as "last available".
     */
    public void setUndeleteEndDate(Date date) {
        this.setParameter(KEY_UNDELETE_END_DATE, date);

        if (date == null) {
            this.setParameter(KEY_UNDELETE_END_DATE_PRINTABLE, "last available");
        } else {
            this.setParameter(KEY_UNDELETE_END_DATE_PRINTABLE, DateUtils.createDateFormat().format(date));
        }
    }

    public Date getUndeleteEndDate() {
        return (Date) getParameter(KEY_UNDELETE_END_DATE, null);
    }

    public boolean isTargetOriginalFolder() {
        // Unboxes the stored value. The default of false covers an operation where the setter was
        // never called.
        return (Boolean) getParameter(KEY_TARGET_ORIGINAL_FOLDER, Boolean.valueOf(false));
    }

    @Override
    public boolean isExternalRestore() {
        // Undelete always restores into the same account it reads from.
        return false;
    }

    @Override
    public void feedback() {
        HashMap<String, Object> feedback = new HashMap<String, Object>();
        // Reports the running count of restored items, which the drive visitor in undelete
        // increments.
        feedback.put("numItemsRestored", getRestoredZimbraItemsCount());
        setFeedback(feedback);
    }

    /**
     * Resolves the live account by name, then its backup copy by the live account id, then runs
     * undelete with a null date. A lookup failure and a null result both end in
     * UnableToFindAccountError. The lookup's ZimbraException is kept as the cause.
     */
    @Override
    public void doOperation() throws OperationBlockingError {
        Account account;
        try {
            account = mProvisioning.getAccountByName(getAccountName());
        } catch (ZimbraException ex) {
            OperationBlockingError newEx = new UnableToFindAccountError(this, getAccountName());
            newEx.initCause(ex);
            throw newEx;
        }
        if (account == null) {
            throw new UnableToFindAccountError(this, getAccountName());
        }

        // The backup account is keyed by the live account's id, not by its name.
        ZEBAccount srcAccount = getResourceManager().getBAccountFromId(account.getId());

        if (srcAccount == null) {
            throw new UnableToFindAccountOnDateError(this, getAccountName(), getHumanDate());
        }

        // The outer finally closes the backup account even when undelete throws. The inner finally
        // ends the log context first, so log lines from the run still carry the operation and
        // account.
        try {
            Date undeleteStartDate = getUndeleteStartDate();
            Date undeleteEndDate = getUndeleteEndDate();

            // Log context is tied to this operation and account and frozen for the whole undelete.
            CurrentZeLogContext.begin()
                .setOperation(this)
                .setAccount(account)
                .freeze();

            try {
                ZELog.backup.info(this, "Starting undelete");

                // Passes null as the date and this operation as op, so srcAccount.setDate and each
                // item's setDate receive null.
                undelete(srcAccount, null, undeleteStartDate, undeleteEndDate, this);

                ZELog.backup.info(this, "Undelete finished");
            } finally {
                CurrentZeLogContext.end();
            }
        } finally {
            srcAccount.close();
        }
    }

    /**
     * Looks up a tag named by the KEY_UNDELETE_TAG parameter and, when the lookup throws for any
     * reason, creates it in red. That parameter is set only inside undelete, so this relies on
     * undelete having run first.
     */
    @Override
    public Tag getUndeletedTag(Mailbox mbox) {
        // search if I already have the tag
        try {
            return mbox.getTagByName(mbox.newOperationContext(), (String) getParameter(KEY_UNDELETE_TAG));
        } catch (Exception e) {
            return mbox.createTag(mbox.newOperationContext(), (String) getParameter(KEY_UNDELETE_TAG), Item.Color.RED);
        }
    }

    /**
     * Appends the account, the date window (with null bounds spelled out the same way the date
     * setters do) and any extra notification addresses to the base info text.
     */
    @Override
    public String getOperationInfo() {
        String text = super.getOperationInfo();

        text = text + "Account: " + getAccountName() + "\n";

        Date start = getUndeleteStartDate();
        Date end = getUndeleteEndDate();

        if (start != null) {
            text = text + "Start date: " + DateUtils.createDateFormat().format(start) + "\n";
        } else {
            text = text + "Start date: first available\n";
        }
        if (end != null) {
            text = text + "End date: " + DateUtils.createDateFormat().format(end) + "\n";
        } else {
            text = text + "End date: last available\n";
        }

        Set<String> additionalNotifications = this.additionalNotificationEmails();
        // The line is skipped both for a null set and for an empty set.
        if ((additionalNotifications != null) && (additionalNotifications.size() != 0)) {
            text = text + "Additional notifications: " + StringUtils.join(additionalNotifications, ", ") + "\n";
        }

        text = text + "\n";

        return text;
    }

    /**
     * Core undelete. It reads the deleted-item ids from the backup account and restores each one
     * that passes its checks into mbox. Per-item failures are handed to mExceptionReceiver, and
     * the receiver is asked after every item whether to throw. A ZimbraException from the setup or
     * the loop is wrapped into an OperationBlockingError after the account id is recorded in the
     * context.
     */
    public void undelete(
            final ZEBAccount srcAccount,
            final Date date,
            final Date undeleteStartDate,
            final Date undeleteEndDate,
            final ZEUndeleteOperation op) throws OperationBlockingError {
        try {
            final Item.Color purple = new Item.Color(0xBA86E5L);
            // Sets the backup account's view date before trialCheck and before the deleted list is
            // read. From doOperation this is null.
            srcAccount.setDate(date);
            srcAccount.trialCheck(op);

            ZELog.backup.info(this, "Undeleting " + op.getAccountName());

            // The target is the live account found by the backup's mail name, so items return to
            // the same account that was backed up.
            Account newAccount = mProvisioning.getAccountByName(srcAccount.getMailName());

            OperationContext zContext = mProvisioning.createZContext();
            Mailbox mbox = Mailbox.getByAccount(newAccount);
            // Only ids from the backup's deleted-item list are visited. Each one is still checked
            // below against its own deleted flag and the date window.
            Iterator<BackupItemId> itemIterator = srcAccount.deletedItemList().iterator();

            // Stays null unless the server has a secondary message volume and the operation obeys
            // HSM. The in-loop HSM step checks for null before using it.
            HSMBlobMover hsmBlobMover = null;
            if (StoreVolume.hasSecondaryMessageVolume() && op.getObeyHSM()) {

                try {
                    StoreVolume.getCurrentSecondaryMessageVolume();
                    new StubVolumeSpaceLeftAudit();

                    hsmBlobMover = new HSMBlobMover(mMailboxManager, mProvisioning, mActivityManager,
                                                    getContext(), null, mExceptionReceiver, mStoreAccessorProvider,
                                                    mUpdateOperationStats, mGzipStreamWrapper,
                                                    mDriveBlobsMoverFactory, mHsmPolicyHandler, mBackupRealTime,
                                                    mDatabaseAccessor, this, mServerConfig,
                                                    zimbraConnectionProvider
                    );

                } catch (ZxError ex) {
                    OperationBlockingError newEx = new UnableToInitializeHSMError(op);
                    newEx.initCause(ex);
                    throw newEx;
                }
            }

            Folder tmpFolder = null;
            // name of the folder where the deleted items are stored
            SimpleDateFormat df = new SimpleDateFormat("dd_MM_yyyy HH_mm_ss");
            // One timestamp per run, taken at start, feeds the mail folder names, the drive folder
            // name and the undelete tag name. Each run therefore writes into new folders, for
            // example "undelete <day_month_year hour_min_sec> (<item type>)".
            String folderPath = "undelete " + df.format(new Date());

            setParameter(KEY_UNDELETE_TAG, folderPath);

            // One-element array so the anonymous drive visitor can create the drive folder once
            // and reuse it. A captured local could not be reassigned from inside the visitor.
            final String[] driveFolder = new String[1];
            DriveZimbraAccount driveUser = mDriveUserFactory.createFromZimbraAccount(mbox.getAccount());
            // Restored items are not given the IMAP deleted flag.
            op.setRestoreIMAPDeletedFlag(false);


            final BackupStoreAccessor backupStoreAccessor = srcAccount.getBackupStoreAccessor();
            DateSelector dateSelector;
            // getDate() here is the operation's own date from the base class, not the date
            // argument. With none set, drive items are read at their most recent backed-up state;
            // otherwise they are read at that instant in milliseconds.
            if (getDate() == null) {
                dateSelector = new MostRecentDateSelector();
            } else {
                dateSelector = new OnTimeDateSelector(getDate().getTime());
            }

            DriveItemsRestorer.ItemRestoreCallback callback = getDriveRestorerCallback(op);
            // Visitor run for each drive item. It reads the latest metadata state, restores only
            // nodes whose node_type equals the File type, and rewrites that metadata so the node
            // is no longer deleted and sits in the undelete folder.
            final BackupItemVisitor driveVisitor = new BackupItemVisitor() {
                @Override
                protected void _visit(
                        BackupItem entry, ContentAccessorFactory contentAccessorFactory,
                        ReadInfo readInfo
                ) throws Exception {
                    // Always the first entry from the most recent state, whatever dateSelector
                    // chose when locating the item.
                    MetadataState metadataState = entry.getMetadata().get(new MostRecentDateSelector()).get(0);
                    Container stateContainer = metadataState.getContainer();
                    Container stateMetadata = stateContainer.getContainer("metadata");
                    short type = (short) stateMetadata.getInt("node_type");

                    if (type == DriveNodeType.File.toShort()) {
                        // The drive folder is created lazily on the first file, so a run with no
                        // drive files creates none. The name is the shared timestamped folderPath
                        // under LOCAL_ROOT, and a name conflict is skipped.
                        if (driveFolder[0] == null) {
                            driveFolder[0] = mDriveAccessorProvider
                                    .get(driveUser)
                                    .mkdir(driveUser, new DriveNodeId(driveUser, "LOCAL_ROOT"), folderPath, "undeleted files", DriveNameConflictStrategy.Skip,
                                            Optional.empty()
                                    ).getUuid();
                        }

                        // Feedback is sent when the incremented count is a multiple of 1000 (for
                        // example at 1000 and 2000), or when a forced update is requested.
                        if (op.incrementRestoredZimbraItemsCount() % 1000 == 0 || op.getForceFeedbackUpdate()) {
                            op.feedback();
                        }

                        // The metadata is edited before restoreDriveItem reads the entry, so the
                        // file comes back undeleted and placed in the new folder instead of its
                        // old parent.
                        stateMetadata.putBoolean("deleted", false);
                        stateMetadata.putString("folder_id", driveFolder[0]);

                        mDriveItemsRestorer.restoreDriveItem(
                                contentAccessorFactory,
                                driveUser,
                                entry,
                                mExceptionReceiver,
                                false,
                                srcAccount.getZimbraId(),
                                srcAccount.getMailName(),
                                srcAccount.getMap(op.getForceAsExternalRestore()),
                                getExternalMap(),
                                backupStoreAccessor,
                                false,
                                true,
                                callback
                        );
                    }
                }
            };

            // Counts every id taken from the iterator, including ids that are later skipped. It
            // drives both the HSM threshold and updateFeedback.
            int counter = 0;

            // Enumerate all items to be undeleted
            while (itemIterator.hasNext()) {
                // Checked before each item, so a change in operation state takes effect between
                // items, not in the middle of one.
                op.checkOperationState();

                ++counter;

                // From the 50th item on, HSM policies are applied while undeleting
                if (counter >= 50) {
                    if (op.getObeyHSM() && StoreVolume.hasSecondaryMessageVolume() && hsmBlobMover != null) {
                        try {
                            hsmBlobMover.applyHSM(mbox);
                        } catch (Exception ex) {
                            ZELog.backup.warn(this, "Unable to apply HSM policies: " + ZEUtils.exceptionToString(ex));
                        }

                    }
                }

                updateFeedback(counter);
                // The id is taken after the feedback update, so the count reported includes the
                // item about to be processed.
                final BackupItemId id = itemIterator.next();

                id.interpret(new BackupItemInterpreter<Void>() {
                    @Override
                    public Void interpret(BackupZimbraItemId zimbraItemId) {
                        try {
                            // The numeric mail item id is parsed from the id without its account
                            // part. A parse failure falls into the outer catch and goes to the
                            // exception receiver.
                            int itemId = Integer.parseInt(id.onlyIdWithoutAccount());
                            ZEBItem bitem = srcAccount.getBItem(itemId);

                            try {
                                // Uses the same date as the account; from doOperation this is
                                // null.
                                bitem.setDate(date);

                                // skip folders and similar items
                                if (bitem.getType() == 1 || bitem.getType() == 13 || bitem.getType() == 4) {
                                    return null;
                                }

                                // An item is skipped unless all three hold: it is flagged deleted,
                                // its state is after the start bound and its state is before the
                                // end bound.
                                if (!bitem.isDeleted()
                                        || !bitem.stateIsAfter(undeleteStartDate)
                                        || !bitem.stateIsBefore(undeleteEndDate)) {
                                    return null;
                                }
                                // Mail items are grouped by type into sibling folders sharing the
                                // run's timestamp. Drafts instead go to one folder named "draft".
                                String folderName = folderPath + " (" + bitem.getStringType() + ")";

                                if (bitem.isDraft()) {
                                    folderName = "draft";
                                }

                                ZELog.backup.debug("item:" + bitem.getId() + " del:" + bitem.isDeleted() + " after:" + bitem.stateIsAfter(undeleteStartDate) + " before: " + bitem.stateIsBefore(undeleteEndDate));
                                ZELog.backup.debug("item: " + bitem.getId() + " Delete date: " + bitem.getStartDate());

                                if (!isTargetOriginalFolder()) {
                                    Folder destinationFolder;
                                    // The folder is looked up by name under parent 1 and created
                                    // only when the lookup throws NoSuchFolderException, so later
                                    // items of the same type reuse it.
                                    try {
                                        destinationFolder = mbox.getFolderByName(zContext, folderName, 1);
                                    } catch (NoSuchFolderException ex) {
                                        // The new folder's default view is the item's type value,
                                        // except that type 16 is given view 5.
                                        byte defaultView = bitem.getType();
                                        if (defaultView == 16) {
                                            defaultView = 5;
                                        }
                                        destinationFolder = mbox.createFolder(zContext, folderName, 1, (byte) 0, defaultView, 0, purple, null);
                                    }

                                    int subfolderId = destinationFolder.getId();
                                    // Restores into the per-type undelete folder by its id.
                                    bitem.restore(mbox, zContext, true, srcAccount, date, op, Integer.valueOf(subfolderId), true);
                                } else {
                                    // Restores with a null subfolder and 1 passed in the next
                                    // argument instead of a folder id.
                                    bitem.restore(mbox, zContext, true, srcAccount, date, op, null, Integer.valueOf(1),
                                                  true
                                    );
                                }

                            } catch (BlockingQuotaException ex) {
                                // The quota error is logged and rethrown. The outer catch then
                                // hands it to mExceptionReceiver instead of recording it as one
                                // unrestorable item.
                                ZELog.backup.warn(op, "Unable to restore item " + id + ", quota reached, stopping " +
                                        "undelete operation.");
                                throw ex;
                            } catch (OperationBlockingError ex) {
                                // Any other blocking error on one item is logged and added to the
                                // unrestorable list, and the loop moves on to the next id.
                                int failedItemId = Integer.parseInt(id.onlyIdWithoutAccount());
                                ZERestoreOperation.logUnableToRestoreZimbraItem(srcAccount.getZimbraId(), srcAccount.getMailName(), failedItemId, ex);
                                op.addUnrestorableItem(srcAccount.getZimbraId(), srcAccount.getMailName(), failedItemId);
                            } finally {
                                // Each backup item is closed whether its restore succeeded, failed
                                // or was skipped by an early return.
                                bitem.close();
                            }
                        } catch (Exception e) {
                            // Catches everything from parsing, lookup and the rethrown quota
                            // error, so no per-item exception leaves interpret directly.
                            mExceptionReceiver.continueAfterException(e);
                        }
                        return null;
                    }

                    @Override
                    public Void interpret(BackupDriveItemId driveItemId) {
                        // Drive ids are resolved through the store accessor with the selector
                        // chosen above, which passes each located entry to driveVisitor.
                        backupStoreAccessor.visitItemById(
                                driveVisitor,
                                mExceptionReceiver,
                                dateSelector,
                                driveItemId
                        );
                        return null;
                    }

                    @Override
                    public Void interpret(BackupChatItemId chatItemId) {
                        // chat items are not undeleted
                        return null;
                    }

                    @Override
                    public Void interpret(BackupAccountItemId backupAccountItemId) {
                        // ignored
                        return null;
                    }
                });
                // After every item the receiver is asked to throw if it decides a collected error
                // must stop the operation. This is what can end the loop early.
                mExceptionReceiver.throwsBlockingErrorIfNeeded();
            }

            // apply HSM policies
            if (StoreVolume.hasSecondaryMessageVolume() && op.getObeyHSM()) {
                try {
                    new HSMBlobMover(
                            mMailboxManager,
                            mProvisioning,
                            mActivityManager,
                            mStoreAccessorProvider,
                            mExceptionReceiver,
                            mGzipStreamWrapper,
                            mDriveBlobsMoverFactory,
                            mHsmPolicyHandler,
                            mBackupRealTime,
                            mDatabaseAccessor,
                            this,
                            mServerConfig,
                            zimbraConnectionProvider
                    )
                            .applyHSM(mbox);
                } catch (Exception ex) {
                    ZELog.backup.warn(this, "Unable to apply HSM policies: " + ZEUtils.exceptionToString(ex));
                }
            }
        } catch (ZimbraException ex) {
            // Records which account was being undeleted, then wraps the ZimbraException as a
            // blocking error whose cause is the original exception.
            op.getContext().setAttr("lastAccountId", srcAccount.getZimbraId());
            OperationBlockingError newEx = new OperationBlockingError(op, new UnknownException());
            newEx.initCause(ex);
            throw newEx;
        }
    }

}
