/*
 * Removes Drive data whose owner or target no longer exists, and keeps cluster share records in
 * line with the database. Once started, it is both a mailbox listener and a daily cron job: a
 * mailbox deletion queues a purge of that account's nodes, unless the id was registered through
 * addToSkipPurge. The cron run first purges nodes of users that are no longer found, then purges
 * expired shares and links. Only on the node that wins the cluster lock does it then remove
 * cluster shares whose owner or target is gone. Finally it copies into the cluster any unexpired
 * database shares whose target is missing there. start and stop register and unregister the
 * listener and the cron job as a pair.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.CronOperation;
import com.jalretia.lib.CronSchedulerService;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.OneTimeReadSet;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.drive.server.DriveAclStatements;
import com.jalretia.modules.drive.server.DriveStatements;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.MailboxManagerListener;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * This class is a service that cron-schedules a thread.
 * The thread goes through all nodes and shares in the system and cleans
 * the ones that are inconsistent, or have an owner that has been deleted.
 */
@Singleton
public class DriveNodeAndShareCleaner implements Service, MailboxManagerListener, CronOperation {

    private final Provisioning mProvisioning;
    private final MailboxManager mMailboxManager;
    private final ActivityManager mActivityManager;
    private final CronSchedulerService mCronSchedulerService;
    private final DriveStorePurger mDriveNodePurger;
    private final DriveStatements mDriveStatements;
    private final DriveClusterService mDriveClusterService;
    private final DriveAclStatements mDriveAclStatements;
    private final Clock mClock;
    private String mId;
    /**
     * Account ids filled by addToSkipPurge and checked by mailboxDeleted to skip the purge for
     * those accounts.
     */
    private final OneTimeReadSet<String> accountSet;

    @Inject
    public DriveNodeAndShareCleaner(
            Provisioning provisioning,
            MailboxManager mailboxManager,
            ActivityManager activityManager,
            CronSchedulerService cronSchedulerService,
            DriveStorePurger driveNodePurger,
            DriveStatements driveStatements,
            DriveClusterService driveClusterService,
            DriveAclStatements driveAclStatements,
            Clock clock
    ) {
        mProvisioning = provisioning;
        mMailboxManager = mailboxManager;
        mActivityManager = activityManager;
        mCronSchedulerService = cronSchedulerService;
        mDriveNodePurger = driveNodePurger;
        mDriveStatements = driveStatements;
        mDriveClusterService = driveClusterService;
        mDriveAclStatements = driveAclStatements;
        this.mClock = clock;
        accountSet = new OneTimeReadSet<>();
    }

    /**
     * The listener and the cron job are registered together here and removed together in stop, so
     * both stay active for the same period.
     */
    @Override
    public void start() throws Service.ServiceStartException {
        mMailboxManager.addListener(this);
        mCronSchedulerService.updateCronOperation(this);
    }

    @Override
    public void stop() {
        mMailboxManager.removeListener(this);
        mCronSchedulerService.removeCronOperation(this);
    }

    /**
     * No-ops: of the mailbox events, only deletion leads to any work here.
     */
    public void mailboxAvailable(Mailbox mbox) {}
    public void mailboxLoaded(Mailbox mbox) {}
    public void mailboxCreated(Mailbox mbox) {}
    /**
     * Hands the purge to the activity manager as a task labelled with the account id, instead of
     * purging inside the listener callback.
     */
    public void mailboxDeleted(String accountId) {
        if(accountSet.contains(accountId)) {
            return; 
        }
        mActivityManager.addActivity(
            () -> mDriveNodePurger.purgeAccountNodes(accountId),
            "Purging drive nodes for "+accountId
        );
    }

    @Override
    public ModuleName getModule() {
        return ModuleName.DRIVE;
    }

    @Override
    public String getName() {
        return "Drive Account Cleaner";
    }

    @Override
    public String getCronString() {
        // Standard five-field cron: minute 0, hour 3, every day, so the job runs daily at 03:00.
        return "0 3 * * *";
    }

    /**
     * Returns the value last given to setId, or null if setId has not been called.
     */
    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    /**
     * This is the method that is called to start the actual
     * cleaning of nodes and shares.
     */
    @Override
    public void run() {
        // All steps share one try block, so an exception in any step skips the later steps for
        // this run and is only logged as a warning. For example, a failure while checking users
        // also means expired shares are not purged that night.
        try {
            deleteInconsistentDatabase();

            // These purges run on every node that executes the job, without taking the cluster
            // lock.
            mDriveNodePurger.purgeShares(mDriveAclStatements.getExpiredShares());
            mDriveNodePurger.purgeLinks(mDriveAclStatements.getExpiredLinks());

            // If the lock is not obtained, the cluster pass is simply skipped this run; unlock is
            // reached only when the lock was actually acquired.
            if (mDriveClusterService.tryLock()) {
                try {
                    ZELog.drive.info("Starting cleanup of expired shares in cluster");
                    deleteInconsistentCluster();
                } finally {
                    mDriveClusterService.unlock();
                }
            }
            // Runs whether or not the lock was obtained above.
            createMissingItemsInCluster();
        } catch(Exception e) {
            ZELog.drive.warn(ZEUtils.exceptionToString(e));
        }
    }

    /**
     * Purges the nodes of each user id from the Drive tables that is neither a link, an account
     * nor a group according to exists; the first exception aborts the remaining users.
     */
    private void deleteInconsistentDatabase() throws Exception {
        Iterator<String> allUsers = mDriveStatements.getAllUsers();
        while (allUsers.hasNext()) {
            String userId = allUsers.next();
            if (!exists(userId)) {
                mDriveNodePurger.purgeAccountNodes(userId);
            }
        }

    }

    /**
     * Each cluster record is keyed by a target id and holds a list under value.shares. A share is
     * removed when its owner account is missing. It is also removed when the target is neither an
     * account nor a group, the owner is local, and no link has that id. For example, a share of an
     * existing local owner on a deleted account with no link is removed, while one on an existing
     * group is kept. A ClusterError on one share is logged and the loop continues, but an
     * SQLException from getLinkById ends the whole pass.
     */
    private void deleteInconsistentCluster() throws SQLException {
        Iterator<Pair<String, Container>> allShares = mDriveClusterService.listAllShares();
        while(allShares.hasNext()) {
            Pair<String, Container> shareRecord = allShares.next();
            Iterable<Container> listShares = shareRecord.getRight()
                    .getContainer("value")
                    .getListContainer("shares");
            // Computed once per record, not per share; the group lookup is made only when no
            // account has that id.
            boolean targetExists = mProvisioning.getAccountById(shareRecord.getKey()) != null;
            if (!targetExists) {
                targetExists = mProvisioning.getGroupById(shareRecord.getKey()) != null;
            }
            for (Container share : listShares) {
                String owner = share.getString("owner");
                Account ownerAccount = mProvisioning.getAccountById(owner);
                try {
                    if (ownerAccount == null) {
                        mDriveClusterService.removeShare(
                                shareRecord.getKey(),
                                owner,
                                share.getString("nodeId")
                        );
                    } else if (
                            !targetExists &&
                                    ownerAccount.isLocalAccount() &&
                                    mDriveAclStatements.getLinkById(shareRecord.getKey()).isEmpty()
                            ) {
                        mDriveClusterService.removeShare(
                                shareRecord.getKey(), owner, share.getString("nodeId")
                        );
                    }
                } catch (ClusterError clusterError) {
                    ZELog.drive.warn(ZEUtils.exceptionToString(clusterError));
                }
            }
        }
    }

    /**
     * Presence is checked by target key alone, so a target already present in the cluster with any
     * share is treated as complete.
     */
    private void createMissingItemsInCluster() throws SQLException {
        Iterator<Container> allDBShares = mDriveAclStatements.getAllShares();
        Iterator<Pair<String, Container>> allClusterShares = mDriveClusterService.listAllShares();

        // Build the set of all known shares in the cluster
        Set<String> clusterShares = new HashSet<>();
        while (allClusterShares.hasNext()) {
            Pair<String, Container> pair = allClusterShares.next();
            clusterShares.add(pair.getKey());
        }

        // Go through the shares of the database and add the missing ones to the cluster
        while (allDBShares.hasNext()) {
            Container dbShare = allDBShares.next();
            String shareUuid = dbShare.getString("target");

            // A missing expireDate falls back to Long.MAX_VALUE, so such a share never counts as
            // expired. A share with expireDate 1000 and now at 2000 is skipped, as is a target
            // already in the cluster set.
            if(mClock.now() < dbShare.optLong("expireDate", Long.MAX_VALUE) && !clusterShares.contains(shareUuid)) {
                try {
                    // Failure to add one share is logged as an error and the loop goes on with the
                    // next database share.
                    mDriveClusterService.addShare(shareUuid, dbShare.getString("ownerId"), dbShare.getString("nodeId"));
                } catch (ClusterError clusterError) {
                    ZELog.drive.err(ZEUtils.exceptionToString(clusterError));
                }
            }
        }
    }

    /**
     * Checks the link table first, then accounts, then groups, stopping at the first match; only
     * the link lookup can throw SQLException.
     */
    private boolean exists(String userId) throws SQLException {
        Container link = mDriveAclStatements.getLinkById(userId);
        if (!link.isEmpty()) {
            return true;
        }

        Account account = mProvisioning.getAccountById(userId);
        return account != null || mProvisioning.getGroupById(userId) != null;
    }

    /**
     * Registers an id whose later mailbox deletion must not trigger a node purge.
     */
    public void addToSkipPurge(String accountId) {
        accountSet.add(accountId);
    }
}
