/*
 * Resolves accounts and items of a backup store into ZEBAccount and ZEBItem objects. Each lookup
 * opens a store accessor through the legacy store provider for a backup path and blobs volume; the
 * short overloads read both from the local server's configuration. A lookup by address first tries
 * the live account with that address, then scans every account in the backup. The date of a
 * ZEBAccount is shared, mutable state: the matching helper moves it and the scan resets it.
 * Accounts opened here are released through closeResource.
 */
package com.jalretia.modules.backup;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.core.config.AccountConfigSetterProvider;
import com.jalretia.utils.PackageVendor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Clock;

/**
 * Opens the accounts and items of a backup (by default the backup of the local server) as
 * ZEBAccount and ZEBItem objects, by id or by the address they had at a date.
 */
@Singleton
public class ZEBackupResourceManager {

    /**
     * The only fields are these final collaborators, so the singleton holds no per-request state;
     * several of them are only handed on to ZEBAccount or ZEBItem.
     */
    private final Provisioning                mProvisioning;
    private final ZENotifier                  mZeNotifier;
    private final LegacyBackupStoreProvider   mLegacyBackupStoreProvider;
    private final PackageVendor               mPackageVendor;
    private final UrlProvider                 mUrlProvider;
    private final AccountConfigSetterProvider mAccountConfigSetterProvider;
    private final Clock                       mClock;
    private final BackupBlobAccessorFactory   mBackupBlobAccessorFactory;
    private final MountPointRestorer          mMountPointRestorer;
    private final ConfigProvider              mConfigProvider;

    @Inject
    public ZEBackupResourceManager(
        Provisioning provisioning,
        ZENotifier zeNotifier,
        LegacyBackupStoreProvider legacyBackupStoreProvider,
        PackageVendor packageVendor,
        UrlProvider urlProvider,
        AccountConfigSetterProvider accountConfigSetterProvider,
        Clock clock,
        BackupBlobAccessorFactory backupBlobAccessorFactory,
        MountPointRestorer mountPointRestorer,
        ConfigProvider configProvider
    ) {
        mProvisioning = provisioning;
        mZeNotifier = zeNotifier;
        mLegacyBackupStoreProvider = legacyBackupStoreProvider;
        mPackageVendor = packageVendor;
        mUrlProvider = urlProvider;
        mAccountConfigSetterProvider = accountConfigSetterProvider;
        mClock = clock;
        mBackupBlobAccessorFactory = backupBlobAccessorFactory;
        mMountPointRestorer = mountPointRestorer;
        mConfigProvider = configProvider;
    }

    /**
     * Read from the local server's configuration on every call and never cached, so a
     * configuration change is seen by the next lookup.
     */
    private String getDefaultBackupPath() {
        return mConfigProvider.getServerConfig().getBackupPath(mProvisioning.getLocalServer());
    }

    /**
     * ZxError is wrapped unchecked because the public lookups declare only OperationBlockingError.
     */
    private ZxVFS getDefaultBlobsVFS() {
        try {
            return mConfigProvider.getServerConfig().getBackupBlobsVolume(mProvisioning.getLocalServer());
        } catch (ZxError e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The account of the local server's backup.
     */
    public ZEBAccount getBAccountFromId(String zimbraId) throws OperationBlockingError {
        return getBAccountFromId(getDefaultBackupPath(), getDefaultBlobsVFS(), zimbraId);
    }

    /**
     * The account is built from the id without checking that the backup holds it; only the lookup
     * by address calls verifyIfAccountExistsInBackupPath.
     */
    public ZEBAccount getBAccountFromId(String path, ZxVFS backupBlobsVFS, String zimbraId) throws OperationBlockingError {
        BackupStoreAccessor storeAccessor;
        try {
            // A failure to open the store becomes an OperationBlockingError, the one checked error
            // every lookup here throws.
            storeAccessor = mLegacyBackupStoreProvider.get(path, backupBlobsVFS);
        } catch (ZxError e) {
            throw new OperationBlockingError(e);
        }
        return ZEBAccount.fromId(path, zimbraId, mProvisioning, mZeNotifier, storeAccessor, mPackageVendor, mUrlProvider);
    }

    /**
     * The account of the local server's backup that had the address at the date (the most recent
     * state when the date is null), or null.
     */
    public ZEBAccount getBAccountFromName(String name, Date date) throws OperationBlockingError {
        return getBAccountFromName(name, date, getDefaultBackupPath(), getDefaultBlobsVFS());
    }

    /**
     * Works in two phases: a fast path through the live account with that address, then a scan of
     * the whole backup, which also finds accounts that were deleted or renamed.
     */
    public ZEBAccount getBAccountFromName(String name, Date date, String path, ZxVFS backupBlobsVFS) throws OperationBlockingError {
        // Only ZimbraException from the live lookup is swallowed; an OperationBlockingError from
        // opening the store still propagates and stops the search.
        try {
            Account account = mProvisioning.getAccountByName(name);
            if (account != null) {
                ZEBAccount bAccount = getBAccountFromId(path, backupBlobsVFS, account.getId());
                // The existence check comes first, because a live account may have no backup at
                // this path. On success the returned account keeps its date set to the requested
                // date by hasNameAt.
                if (bAccount.verifyIfAccountExistsInBackupPath() && hasNameAt(bAccount, name, date)) {
                    return bAccount;
                }
            }
        } catch (ZimbraException ignored) {
            // the backup is searched below
        }

        // Any account that ever held the address is a candidate; each is then checked again at the
        // requested date.
        List<ZEBAccount> accounts = getAllBAccountsFromName(path, backupBlobsVFS, name);
        ZEBAccount found = null;
        // Of the accounts that held the address at the date, the one whose metadata has the latest
        // last date wins. For example, with last dates of March and June, the June account is
        // returned. When two accounts have the same last date, the first in list order stays,
        // because after() is strict.
        for (ZEBAccount bAccount : accounts) {
            if (hasNameAt(bAccount, name, date)
                && (found == null || bAccount.getMetadata().getLastDate().after(found.getMetadata().getLastDate()))) {
                found = bAccount;
            }
        }
        // Null when no account had the address at the date.
        return found;
    }

    /**
     * Has a side effect: it leaves the account's date set to the given date, and callers rely on
     * it or reset it. The mail name is compared ignoring case; aliases are checked through
     * hasAlias.
     */
    private static boolean hasNameAt(ZEBAccount bAccount, String name, Date date) throws OperationBlockingError {
        bAccount.setDate(date);
        if (!bAccount.hasState()) {
            return false;
        }
        return name.equalsIgnoreCase(bAccount.getMailName()) || bAccount.hasAlias(name);
    }

    /**
     * Every account of the backup that had the address (or alias) in any of its states.
     */
    public List<ZEBAccount> getAllBAccountsFromName(String path, ZxVFS backupBlobsVFS, String name) throws OperationBlockingError {
        List<ZEBAccount> accounts = new ArrayList<ZEBAccount>();
        String[] ids = ZEBAccount.list(path);
        // A backup path with no account listing gives an empty list, not an error.
        if (ids == null) {
            return accounts;
        }
        for (String id : ids) {
            // This call sits outside the try, so a store that cannot be opened aborts the whole
            // scan; only errors while reading dates or states skip one account.
            ZEBAccount bAccount = getBAccountFromId(path, backupBlobsVFS, id);
            try {
                // Stops at the first available date at which the account had the address, so each
                // account is added at most once.
                for (Date date : bAccount.getMetadata().availableDates()) {
                    if (hasNameAt(bAccount, name, date)) {
                        accounts.add(bAccount);
                        break;
                    }
                }
            } catch (OperationBlockingError e) {
                // an account whose metadata cannot be read is not a match
            }
            // Runs for every id, matched or not, so no account is left pointing at a historical
            // date after the scan.
            bAccount.setDate(null);
        }
        return accounts;
    }

    /**
     * A new blob accessor is made on each call, from the account's base path and its store's blobs
     * volume, so an item reads blobs from the same store as its account.
     */
    public ZEBItem getBItem(ZEBAccount account, int itemId) {
        return new ZEBItem(
            account,
            itemId,
            mProvisioning,
            mZeNotifier,
            mAccountConfigSetterProvider,
            mClock,
            mBackupBlobAccessorFactory.create(
                new AbsolutePath(account.getBasePath()),
                account.getBackupStoreAccessor().getBlobsVFS()
            ),
            mMountPointRestorer
        );
    }

    /**
     * Releases an account opened here, writing out what changed in it.
     */
    public void closeResource(ZEBAccount account) throws OperationBlockingError {
        account.close();
    }
}
