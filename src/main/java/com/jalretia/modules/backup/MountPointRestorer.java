/*
 * Recreates a mountpoint during a restore. For external restores it rewrites the owner and remote
 * ids through the provisioning map and the owner's item map. When the mailbox's Sieve script files
 * into the mountpoint's path, temporaryLocalFolder redirects those rules to a folder under
 * "mountpoint-restore", parks the existing local folder's items there and deletes that folder.
 * After the mountpoint is created, moveToOriginalMountPointTarget points the rules back and moves
 * the items into the owner's folders, asking the owner's server over a ZxLink stream for subfolder
 * ids. The single instance shares one lock for pruning emptied temporary folders.
 */
package com.jalretia.modules.backup;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.backup.operations.ZERestoreOperation;
import com.jalretia.modules.core.config.AccountConfigSetter;
import com.jalretia.modules.core.config.AccountConfigSetterProvider;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.modules.mobile.v2.engine.ItemId;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Account;
import org.openzal.zal.Flag;
import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Mountpoint;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.AlreadyExistsException;

@Singleton
public class MountPointRestorer {
    private final Provisioning                 provisioning;
    private final AccountConfigSetterProvider  accountConfigSetterProvider;
    private final ZxLinkStreamProvider         zxLinkStreamProvider;
    /**
     * Held while pruning emptied folders; it must be reentrant because deleteIfEmpty calls itself
     * while holding it.
     */
    private final ReentrantLock                lock;

    @Inject
    public MountPointRestorer(Provisioning provisioning,
                              AccountConfigSetterProvider accountConfigSetterProvider,
                              ZxLinkStreamProvider zxLinkStreamProvider) {
        this.provisioning = provisioning;
        this.accountConfigSetterProvider = accountConfigSetterProvider;
        this.zxLinkStreamProvider = zxLinkStreamProvider;
        lock = new ReentrantLock();
    }

    /**
     * Returns the new mountpoint, or null when the owner is known but its remote item has no entry
     * in the owner's map.
     */
    public Item restore(ZERestoreOperation op,
                        ZEBAccount dstAccount,
                        Mountpoint mountpoint,
                        int targetFolderId,
                        Mailbox mbox,
                        OperationContext zContext) throws OperationBlockingError {
        String name = mountpoint.getName();
        String ownerId;
        Integer remoteId;
        int folderId = targetFolderId;
        Optional<Folder> localTmpFolder = Optional.empty();

        if (op.isExternalRestore()) {
            ProvisioningBackupMap extMap = op.getExternalMap();
            // Unknown owner: the mountpoint is still created with its original owner and remote
            // ids, and a warning is counted.
            if (!extMap.has(mountpoint.getOwnerId())) {
                op.incWarningCount();
                ZELog.backup.warn(op, "unable to resolve mountpoint: accountId not found: " +
                        mountpoint.getOwnerId() + "/" + mountpoint.getRemoteId() + " " + mountpoint.toString());
                ZELog.backup.warn(op, "restoring mountpoint with originals ids, see FixShares CLI command to fix this.");
                ownerId = mountpoint.getOwnerId();
                remoteId = mountpoint.getRemoteId();

                localTmpFolder = temporaryLocalFolder(mbox, zContext, mountpoint);
            } else {
                // Known owner: the owner id is translated, and the owner's own item map translates
                // the remote id. That map is opened through a colleague account, which is closed
                // in the finally block.
                ownerId = extMap.resolve(mountpoint.getOwnerId());
                ZEBAccount ownerAccount = dstAccount.getColleague(ownerId);
                try {
                    ItemBackupMap otherMap = ownerAccount.getMap(op.getForceAsExternalRestore());
                    if (!otherMap.has(mountpoint.getOwnerId(), mountpoint.getRemoteId())) {
                        op.incWarningCount();
                        ZELog.backup.warn(op, "unable to restore mountpoint: itemId not found: " +
                                mountpoint.getOwnerId() + "/" + mountpoint.getRemoteId() + " " + mountpoint.toString());
                        return null;
                    }
                    // has returned true, so resolve gives a mapped or unchanged id here rather
                    // than null.
                    remoteId = otherMap.resolve(mountpoint.getOwnerId(), mountpoint.getRemoteId());

                    localTmpFolder = temporaryLocalFolder(mbox, zContext, mountpoint);
                }
                finally {
                    ownerAccount.close();
                }
            }
        } else {
            // A local restore keeps both ids and never uses a temporary folder.
            ownerId = mountpoint.getOwnerId();
            remoteId = mountpoint.getRemoteId();
        }

        // BITMASK_UNCACHED is cleared from the copied flags. requireNonNull turns a missing remote
        // id into a NullPointerException before the mailbox call.
        Item newItem = mbox.createMountpoint(zContext,
                folderId,
                name,
                ownerId,
                Objects.requireNonNull(remoteId),
                mountpoint.getRemoteUuid(),
                mountpoint.getDefaultView(),
                mountpoint.getFlagBitmask() & ~Flag.BITMASK_UNCACHED,
                mountpoint.getColor());

        // Parked items are moved only when the owner account exists in provisioning; otherwise the
        // items and the redirected rules stay as they are.
        if (localTmpFolder.isPresent()) {
            Account mountpointTargetAccount = provisioning.getAccountById(ownerId);
            if (mountpointTargetAccount != null) {
                moveToOriginalMountPointTarget(mbox, zContext, newItem.toMountpoint(), mountpointTargetAccount);
            }
        }

        AccountConfigSetter accountConfig = accountConfigSetterProvider.get(mbox);

        // Allowed shared folders are keyed "remoteId-mountpointId". Example: old remote 257, old
        // mountpoint 300, resolved remote 410 and new item 512 give removal of "257-300" and
        // addition of "410-512". With no old entry, nothing changes.
        ItemId oldItemId = ItemId.fromString(mountpoint.getRemoteId() + "-" + mountpoint.getId());

        if (accountConfig.getAllowedSharedFolders().contains(oldItemId)) {
            accountConfig.changeAllowedSharedFolders(oldItemId, false);
            accountConfig.changeAllowedSharedFolders(ItemId.fromString(remoteId + "-" + newItem.getId()), true);
        }

        return newItem;
    }


    /**
     * Returns a folder only when the Sieve script files into the mountpoint's path; the result is
     * empty when there is no script or no match.
     */
    public Optional<Folder> temporaryLocalFolder(Mailbox mbox, OperationContext zContext, Mountpoint item) {
        String filters = mbox.getAccount().getMailSieveScript();
        Folder localTmpFolder = null;

        // filters pointing at the mountpoint path are redirected to a local temporary folder
        if (Objects.nonNull(filters) && Pattern.compile("fileinto \"/?" + Pattern.quote(item.getPath().replaceAll("^/", ""))).matcher(filters).find()) {
            // Example: mountpoint path "/Shared/Team" matches fileinto "Shared/Team and fileinto
            // "/Shared/Team, and both become fileinto "mountpoint-restore/Shared/Team.
            String localTmpFolderPath = buildLocalTemporaryFolderPath(item);

            filters = filters.replaceAll("fileinto \"/?" + Pattern.quote(item.getPath().replaceAll("^/", "")), "fileinto \"" + buildLocalTemporaryFolderPath(item));
            // The script is saved before the folder work, so it stays redirected even if the steps
            // below fail.
            mbox.getAccount().modify(Collections.singletonMap(ProvisioningImp.A_zimbraMailSieveScript, filters));

            try {
                try {
                    // A folder that already exists at the temporary path is reused instead of
                    // failing.
                    localTmpFolder = mbox.createFolder(zContext, localTmpFolderPath);
                } catch (AlreadyExistsException e) {
                    localTmpFolder = mbox.getFolderByPath(zContext, localTmpFolderPath);
                }

                Folder existingFolder = mbox.getFolderByPath(zContext, item.getPath());
                Folder finalLocalTmpFolder = localTmpFolder;

                // Items of the local folder at the mountpoint path are parked in the temporary
                // folder, then that folder is deleted, leaving the path free for the mountpoint.
                // Any failure here is swallowed, and a folder already obtained is still returned.
                mbox.listItemIds(zContext, (byte) -1, existingFolder.getId()).forEach((id) -> {
                    mbox.move(zContext, id, (byte) -1, finalLocalTmpFolder.getId());
                });

                mbox.delete(zContext, existingFolder.getId(), (byte) 1);
            }
            catch (Exception ignored) {
            }
        }
        return Optional.ofNullable(localTmpFolder);
    }

    /**
     * Reverses temporaryLocalFolder. Rules pointing at the temporary path are set back to the
     * mountpoint path without its leading slash. The parked items are then moved through the
     * mountpoint target account, and emptied folders are pruned. Failures after the script update
     * are only logged as warnings.
     */
    public void moveToOriginalMountPointTarget(Mailbox mbox,
                                               OperationContext zContext,
                                               Mountpoint mountpoint,
                                               Account mountPointTargetAccount) {

        String filters = mbox.getAccount().getMailSieveScript();

        if (Objects.nonNull(filters)) {
            filters = filters.replaceAll("fileinto \"/?" + Pattern.quote(buildLocalTemporaryFolderPath(mountpoint)),
                    "fileinto \"" + mountpoint.getPath().replaceAll("^/", ""));

            mbox.getAccount().modify(Collections.singletonMap(ProvisioningImp.A_zimbraMailSieveScript, filters));

            try {
                Folder localTmpFolder = mbox.getFolderByPath(zContext, buildLocalTemporaryFolderPath(mountpoint));

                move(mbox,
                        zContext,
                        mountpoint,
                        localTmpFolder,
                        mountPointTargetAccount);

                deleteIfEmpty(mbox, zContext, localTmpFolder);
            } catch (Exception e) {
                ZELog.backup.warn(Utils.exceptionToString(e));
            }
        }
    }

    /**
     * Walks upward from the given folder, deleting each empty non-root folder and then trying its
     * parent. Example: if "mountpoint-restore/Shared/Team" and its parents hold nothing else,
     * Team, Shared and mountpoint-restore are deleted, and the walk stops at the root. A folder
     * that still holds an unmoved item stops the walk at once.
     */
    private void deleteIfEmpty(Mailbox mbox, OperationContext zContext, Folder folder) {
        lock.lock();
        try {
            boolean isEmpty = !mbox.getItemIds(zContext, folder.getId()).hasNext();

            if (isEmpty && !folder.isRoot()) {
                mbox.delete(zContext, folder.getId(), (byte) 1);
                deleteIfEmpty(mbox, zContext, folder.getParent());
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Starts with the mountpoint's remote folder id as the target.
     */
    private void move(Mailbox mbox, OperationContext zContext, Mountpoint mountpoint, Folder localFolder, Account dstAccount) {
        move(mbox, zContext, mountpoint, localFolder, dstAccount, mountpoint.getRemoteId());
    }

    private void move(Mailbox mbox, OperationContext zContext, Mountpoint mountpoint, Folder localFolder,
                      Account dstAccount, int remoteId) {
        // A failure on one item is ignored; that item stays in the temporary folder, which also
        // stops deleteIfEmpty there.
        mbox.listItemIds(zContext, (byte) -1, localFolder.getId()).forEach((id) -> {
            try {
                Item item = mbox.getItemById(zContext, id, (byte) -1);

                switch (item.getType()) {
                    // folder: recurse into the matching remote folder
                    case 1:
                        // The temporary prefix is stripped from the subfolder's path to give a
                        // path relative to the mountpoint, e.g.
                        // "/mountpoint-restore/Shared/Team/Sub" becomes "/Sub". The lookup always
                        // starts from the mountpoint's remote id, not the current folder's.
                        move(mbox, zContext, mountpoint, item.toFolder(), dstAccount,
                                resolveRemoteFolderId(mbox, dstAccount, mountpoint.getRemoteId(),
                                        item.toFolder().getPath().replaceFirst("^/?" + Pattern.quote(buildLocalTemporaryFolderPath(mountpoint)), "")));
                        break;

                    default:
                        // Non-folder items go into the currently targeted remote folder and are
                        // moved on behalf of the target account.
                        mbox.move(dstAccount, zContext, id, (byte) -1, remoteId);
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Asks the target account's server for the remote folder id found at relativePath under
     * mountPointTargetId.
     */
    private int resolveRemoteFolderId(Mailbox mbox,
                                      Account dstAccount,
                                      int mountPointTargetId,
                                      String relativePath) throws ZxError, JSONException {

        String hostname = ((Server) Objects.requireNonNull(provisioning.getServer(dstAccount))).getServerHostname();
        ZELinkStream stream = zxLinkStreamProvider.getStreamTo(hostname);
        JSONObject request = new JSONObject();
        request.put("module", "ZxBackup");
        request.put("action", "resolveRemoteFolderId");
        request.put("accountId", dstAccount.getId());
        request.put("requesterId", mbox.getAccountId());
        request.put("mountpointTargetId", mountPointTargetId);
        request.put("relativePath", relativePath);
        request.put("zxlink", false);

        try {
            stream.writeHeader(request);
            stream.writeEndOfPacket();

            // No reply packet raises UnableToConnectToServerError, and a reply without ok set to
            // true is turned into a remote exception.
            if (!stream.readPacket()) throw new UnableToConnectToServerError(hostname);
            if (!stream.getJSON().optBoolean("ok", false)) throw ZEUtils.buildRemoteException(stream.getJSON(), hostname);

            return stream.getJSON().getJSONObject("response").getInt("folderId");
        } finally {
            // The stream goes back to the provider for this host whether the request succeeded or
            // threw.
            zxLinkStreamProvider.pushStream(stream, hostname);
        }
    }

    /**
     * Prefixes the mountpoint path, so "/Shared/Team" gives "mountpoint-restore/Shared/Team". The
     * rewrites and folder lookups in this class all depend on this exact form.
     */
    private String buildLocalTemporaryFolderPath(Mountpoint mountpoint) {
        return "mountpoint-restore" + mountpoint.getPath();
    }
}
