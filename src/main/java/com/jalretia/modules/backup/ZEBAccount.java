/*
 * Keeps the backup of one account under <base>/accounts/<id>, where ZEBackupMetadata holds a
 * series of dated JSON states (attrs, identities, signatures, datasources, groups, chat,
 * accountConfig, mid, start_date, end_date, deleted) and a stat file with the scan sequence. A
 * state is chosen with setDate and loaded lazily by assertState into mCurrentState, which every
 * attribute accessor reads. During a scan, synchronize(Account, ...) dumps the live account and
 * appends a new state only when something changed, while synchronize(Item, ...) and deleteItems
 * pass single items to ZEBItem objects from the resource manager. Restore runs in two phases:
 * restoreAccountInfo creates or updates the provisioning account before items are restored, and
 * restoreAccountInfoPostItems then fixes settings that point at item ids through the
 * ItemBackupMap. close flushes the metadata and the map.
 */
package com.jalretia.modules.backup;

import com.jalretia.lib.Error.BackupTooOldError;
import com.jalretia.lib.Error.ExternalRestoreNotAllowedOnTrial;
import com.jalretia.lib.Error.InvalidBackupDateError;
import com.jalretia.lib.Error.InvalidOperationOnMetadataError;
import com.jalretia.lib.Error.MissingMidAttributeError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.RestoringAccountError;
import com.jalretia.lib.Error.TrivialIOError;
import com.jalretia.lib.Error.UnableToDeleteIdOnAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManagerImp;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.lib.license.licenses.TrialLicense;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.ZELogger;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.ZEOperation;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.modules.backup.operations.AuthCredentialsRestorer;
import com.jalretia.modules.backup.operations.AuthOtpsRestorer;
import com.jalretia.modules.backup.operations.SingleExceptionReceiver;
import com.jalretia.modules.backup.operations.ZEBackupOperation;
import com.jalretia.modules.backup.operations.ZERestoreOperation;
import com.jalretia.modules.backup.operations.ZEScanOperation;
import com.jalretia.modules.backup.v2.BackupItem;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupItemVisitor;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.MostRecentDateSelector;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.core.config.AccountConfig;
import com.jalretia.modules.core.config.AccountConfigMigrator;
import com.jalretia.utils.JsonUtils;
import com.jalretia.utils.PackageVendor;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Config;
import org.openzal.zal.Contact;
import org.openzal.zal.DataImport;
import org.openzal.zal.DataSource;
import org.openzal.zal.DataSourceManager;
import org.openzal.zal.DataSourceType;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.GranteeType;
import org.openzal.zal.Identity;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ParsedContact;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.Server;
import org.openzal.zal.Signature;
import org.openzal.zal.Targetby;
import org.openzal.zal.Utils;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.provisioning.TargetType;

/**
 * The constructor is private, so fromId is the only way to build an instance from outside. Each
 * instance caches a loaded state, an item map and a metadata object, and all of them are tied to
 * the one account id given at creation.
 */
public class ZEBAccount implements ZELogger {

    /**
     * Id of the account this backup belongs to; it is the last path segment of mPath and the key
     * used for every lookup in the external map and in ItemBackupMap.resolve.
     */
    private       String                mZimbraId;
    /**
     * Absolute directory <base>/accounts/<id>, computed once by getPath; the metadata files and
     * the legacy items folder are read from here.
     */
    private       String                mPath;
    /**
     * Backup root exactly as passed in, not made absolute; it is handed to ItemBackupMap and to
     * the resource manager when colleague accounts are looked up.
     */
    private       String                mBasePath;
    private final Provisioning          mProvisioning;
    private final ZENotifier            mZeNotifier;
    private final BackupStoreAccessor   mBackupStoreAccessor;
    private final PackageVendor         mPackageVendor;
    private final UrlProvider           mUrlProvider;
    /**
     * Not final because dropUnusedStates sets it to null; after that setDate and hasState throw a
     * RuntimeException when they need it, and flush skips it.
     */
    private       ZEBackupMetadata      mMetadata;
    /**
     * Cached state for mDate, or null when nothing is loaded yet; setDate clears it on a real date
     * change and assertState fills it on the next read.
     */
    private       JSONObject            mCurrentState;
    /**
     * Built lazily by getMap and closed by flush; the forceAsExternalRestore flag of the first
     * getMap call decides how it is built, and later flags are ignored.
     */
    private       ItemBackupMap         mMap;
    /**
     * Requested state date; null is passed straight to the metadata, which per hasState's contract
     * then picks the most recent state.
     */
    private       Date                  mDate;
    /**
     * Maps old datasource folder ids to new ones. This class only reads it, so entries must be put
     * into the live map returned by getDatasourceMap before restoreDataSources runs, otherwise
     * each datasource is skipped with a warning.
     */
    private       Map<Integer, Integer> mDatasourceMap;

    /**
     * Maps the LDAP object class of a datasource to its type string; getDataSourceType uses it
     * when a backed-up datasource has no explicit type attribute.
     */
    private static final Map<String, String> objectClassToDataSourceType = new HashMap<String, String>();


    private ZEBAccount(String path, String zimbraId, Provisioning provisioning, ZENotifier zeNotifier, BackupStoreAccessor backupStoreAccessor, PackageVendor packageVendor, UrlProvider urlProvider) {
        mZimbraId = zimbraId;
        mBasePath = path;
        mProvisioning = provisioning;
        mZeNotifier = zeNotifier;
        mBackupStoreAccessor = backupStoreAccessor;
        mPackageVendor = packageVendor;
        mUrlProvider = urlProvider;
        // The path must be known before the metadata object is built, because both metadata files
        // live inside it.
        mPath = getPath(path, zimbraId);
        // account_info and account_stat are both kept inside the account directory; the state JSON
        // and the sequence counter are read through this object.
        mMetadata = new ZEBackupMetadata(new File(mPath + "/account_info"), new File(mPath + "/account_stat"));
        mMap = null;
        mCurrentState = null;
        mDate = null;
        // A new empty map per instance; callers fill it through getDatasourceMap.
        mDatasourceMap = new HashMap<Integer, Integer>();
    }

    public BackupStoreAccessor getBackupStoreAccessor(){
        return mBackupStoreAccessor;
    }

    public Map<Integer, Integer> getDatasourceMap() {
        return mDatasourceMap;
    }

    @Override
    public String toString() {
        String ret = "";
        SimpleDateFormat fm = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        ret += "Account ZimbraId: " + mZimbraId + "\n";
        ret += "Path: " + mPath + "\n";
        ret += "Base Path: " + mBasePath + "\n";
        // A missing date prints "(null)" so the output still shows that no state date was chosen.
        ret += "Date: " + (mDate == null ? "(null)" : fm.format(mDate)) + "\n";

        return ret;
    }

    /**
     * Returns the cached map when present, so forceAsExternalRestore only matters on the first
     * call; the map is owned by this instance and closed in flush.
     */
    public ItemBackupMap getMap(boolean forceAsExternalRestore) throws OperationBlockingError {
        if (mMap != null) {
            return mMap;
        }
        mMap = new ItemBackupMap(mBasePath, mZimbraId, forceAsExternalRestore);
        return mMap;
    }

    static {
        // Only these four object classes are known; any other class leaves getDataSourceType
        // returning null and the datasource is then skipped.
        objectClassToDataSourceType.put(DataSourceType.pop3_OCName, DataSourceType.pop3);
        objectClassToDataSourceType.put(DataSourceType.imap_OCName, DataSourceType.imap);
        objectClassToDataSourceType.put(DataSourceType.rss_OCName, DataSourceType.rss);
        objectClassToDataSourceType.put(DataSourceType.gal_OCName, DataSourceType.gal);
    }

    public String getLoggerName() {
        return "BackupModule - Account";
    }

    /**
     * Saves a reference to the requested state.
     * This method will not perform any access to the state or subbranches.
     * @param date
     */
    public void setDate(Date date) {
        // The state is reset only when the date really changes, null-safe on both sides:
        // setDate(null) with mDate null is a no-op, and setting an equal date keeps the cached
        // state. The metadata check is done only on a real change, so a no-op call still works
        // after dropUnusedStates.
        if ((date == null && mDate != null) || (date != null && !date.equals(mDate))) {
            if (mMetadata == null) throw new RuntimeException("Internal Error: Invalid backup account usage");
            // Clearing the cache makes the next assertState load the state for the new date
            // instead of returning the old one.
            mCurrentState = null;
            mDate = date;
        }
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Unlike getDate, which returns the requested date, this returns the start_date stored in the
     * loaded state; a missing field gives the epoch (0 ms).
     */
    public Date getRealDate() throws OperationBlockingError {
        assertState();
        return new Date(mCurrentState.optLong("start_date", 0));
    }

    /**
     * The end_date stored in the state; 0, and so the epoch, when the state has none, as for the
     * latest state in stateIsBefore.
     */
    public Date getRealEndDate() throws OperationBlockingError {
        assertState();
        return new Date(mCurrentState.optLong("end_date", 0));
    }

    /**
     * Checks if a state is available at loaded date or at the most recent date
     * @return true if a state is available at the given or most recent date, False if not
     * @throws OperationBlockingError if a grave error prevent the correct execution of the method
     */
    public boolean hasState() throws OperationBlockingError {
        // A loaded state answers true without touching the metadata, which is why this still works
        // after dropUnusedStates has nulled mMetadata.
        if (mCurrentState != null) return true;
        if (mMetadata == null) throw new RuntimeException("Internal Error: Invalid backup account usage");
        return mMetadata.hasState(mDate);
    }


    /**
     * Only builds the object; nothing checks that the account directory exists, which
     * verifyIfAccountExistsInBackupPath can do.
     */
    public static ZEBAccount fromId(String path, String zimbraId, Provisioning provisioning, ZENotifier zeNotifier, BackupStoreAccessor backupStoreAccessor, PackageVendor packageVendor, UrlProvider urlProvider) {
        return new ZEBAccount(path, zimbraId, provisioning, zeNotifier, backupStoreAccessor, packageVendor, urlProvider);
    }

    /**
     * Returns the names found under <path>/accounts, which are the account ids getPath expects;
     * File.list gives null when the folder is missing or unreadable.
     */
    public static String[] list(String path) {
        return new File(path, "accounts").list();
    }

    /**
     * When the account itself counts as deleted (including when no state exists at mDate) this
     * returns itemList(false), the items not marked deleted. Otherwise it visits the newest
     * version of each item and keeps the ids whose entry is marked deleted.
     */
    public Set<BackupItemId> deletedItemList() throws OperationBlockingError {
        if(isDeleted()){
            return itemList(false);
        }
        HashSet<BackupItemId> idList = new HashSet<>();
        // MostRecentDateSelector is used whatever mDate is, so the result reflects the latest item
        // versions, not the date chosen with setDate.
        mBackupStoreAccessor.visitItems(new BackupItemVisitor() {
            @Override
            protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception {
                if(entry.isDeleted()){
                    idList.add(entry.getId());
                }
            }
        }, new SingleExceptionReceiver(), new MostRecentDateSelector(), new FilterPassAll<>(), new ZimbraId(getZimbraId()));
        return idList;
    }

    /**
     * Same as itemList(false): only items whose newest version is not marked deleted.
     */
    public Set<BackupItemId> itemList() {
        return itemList(false);
    }

    /**
     * With ignoreDeleted true the deleted flag is disregarded and every visited item is returned;
     * with false only items not marked deleted are kept.
     */
    public Set<BackupItemId> itemList(final boolean ignoreDeleted) {
        final HashSet<BackupItemId> idList = new HashSet<>();
        mBackupStoreAccessor.visitItems(new BackupItemVisitor() {
            @Override
            protected void _visit(BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception {
                if(!entry.isDeleted() || ignoreDeleted){
                    idList.add(entry.getId());
                }
            }
        }, new SingleExceptionReceiver(), new MostRecentDateSelector(), new FilterPassAll<>(), new ZimbraId(getZimbraId()));
        return idList;
    }

    /**
     * Lists item ids from the legacy folder layout <mPath>/items/<dir>/<id>, where a ".del" suffix
     * marks a deleted item. Here ignoreDeleted true skips deleted entries, the opposite effect of
     * the flag in the visitor-based overload.
     */
    public Set<Integer> itemList(boolean ignoreDeleted, ZEOperation op) {
        // Only subdirectories of items are scanned; plain files at that level are ignored.
        String[] firstLevelDirList = new File(mPath, "items").list(new FilenameFilter() {
            @Override
            public boolean accept(File parentDir, String name) {

                return new File(parentDir, name).isDirectory();
            }
        });
        // No items folder, or one that cannot be read, yields an empty set rather than null.
        if(firstLevelDirList == null){
            return new HashSet<Integer>();
        }
        Set<Integer> idList = new HashSet<Integer>();
        for(int n = 0; n < firstLevelDirList.length; n++){
            String firstLevelDir =  firstLevelDirList[n];
            String[] strIdList = new File(mPath + "/items", firstLevelDir).list();
            // An unreadable subfolder is logged and skipped, and the scan carries on with the next
            // one.
            if(strIdList == null){
                ZELog.backup.err(op, "Cannot access folder " + new File(mPath + "/items", firstLevelDir).getAbsolutePath() + ". Are you sure you have read access to it?");
            }
            else{
                for(int m = 0; m < strIdList.length; m++){
                    String itemId = strIdList[m];
                    if( itemId.endsWith(".del") ){
                        if(ignoreDeleted){
                            continue;
                        }
                        // Strips the four-character suffix: "1234.del" becomes "1234".
                        itemId = itemId.substring(0, itemId.length() - 4);
                    }
                    try{
                        // Names that are not integers are dropped silently. Because a set is used,
                        // "1234" and "1234.del" in two folders give the id 1234 once.
                        idList.add(Integer.valueOf(itemId));
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
        }
        return idList;
    }


    /**
     * Does nothing when PackageVendor.sInstance.isSoldByZimbra() is true, or unless the license is
     * a TrialLicense and a state exists. Under a trial it refuses data whose mail host is not one
     * of this installation's mailbox servers, and data whose start_date lies more than the trial
     * period before the license start; both cases send a critical notification and then throw.
     */
    public void trialCheck(ZEOperation op) throws OperationBlockingError{
        if(PackageVendor.sInstance.isSoldByZimbra()) return;
        License license = LicenseManagerImp.getInstance().getLicense();
        if (license instanceof TrialLicense && hasState()){
            TrialLicense trialLicense = (TrialLicense)license;
            assertState();
            long start_date;
            try {
                // A state without start_date passes the check without any error.
                start_date = mCurrentState.getLong("start_date");
            } catch (JSONException ex) {
                return;
            }

            // Stays true unless the backed-up mail host attribute equals the name of one of the
            // mailbox servers; a missing attribute never matches, so it counts as external.
            boolean externalInfrastructure = true;
            for (Server server : mProvisioning.getAllServers(ProvisioningImp.SERVICE_MAILBOX)){
                if (server.getName().equals(getAttribute(ProvisioningImp.A_zimbraMailHost))){
                    externalInfrastructure = false;
                    break;
                }
            }
            // The notification is sent before the throw, so the administrator is told even if the
            // caller only logs the error.
            if (externalInfrastructure){
                ZESimpleNotification simpleNotification = new ZESimpleNotification(
                    NotificationGroup.TRIAL,
                    ModuleName.BACKUP.getCommercialName() + " - Operation not available in Trial Mode",
                    "This is an automated notification from ZxBackup.\n" +
                        "The operation couldn't be completed because you are trying to import data exported from another infrastructure.\n" +
                        "This is not allowed while running in Trial Mode.\n" +
                        "Please obtain and upload a valid " + mPackageVendor.getCommercialName() + " license in order to bypass this limitation.\n" +
                        "For more information, please contact " + mPackageVendor.getVendorName() + " at " + mUrlProvider.get("trial_contact"),
                    SeverityLevel.CRITICAL,
                    null,
                    Collections.emptySet()
                );
                mZeNotifier.notify(simpleNotification);
                throw new ExternalRestoreNotAllowedOnTrial(mPackageVendor.getVendorName(), mUrlProvider.get("trial_contact"));
            }

            // The gap is license start minus backup start in milliseconds; 2592000000 equals 30 ×
            // 86,400,000, the 30 days of the message. Example: a backup started 40 days before the
            // trial started gives a gap above the limit and throws BackupTooOldError; a backup
            // taken after the license start gives a negative gap and passes.
            if (trialLicense.getStartDate().getTimeInMillis() - start_date > 2592000000L /* TRIAL_PERIOD */) {
                ZESimpleNotification simpleNotification = new ZESimpleNotification(
                    NotificationGroup.TRIAL,
                    ModuleName.BACKUP.getCommercialName() + " - Operation Not Completed",
                    "This is an automated notification from ZxBackup.\n" +
                        "The operation couldn't be completed because you are trying to import data exported more than 30 days ago.\n" +
                        "This is not allowed while running on Trial Mode.\n" +
                        "Please obtain and upload a valid " + PackageVendor.sInstance.getCommercialName() +" license in order to bypass this limitation.",
                    SeverityLevel.CRITICAL,
                    null,
                    Collections.emptySet()
                );
                mZeNotifier.notify(simpleNotification);
                throw new BackupTooOldError(op);
            }
        }
    }

    /**
     * First restore phase, run before items: it finds or creates dstAccount, rewrites the
     * backed-up attributes for the target, then restores two-factor data, aliases, signatures,
     * identities, group memberships, chat, account config, credentials, OTPs and the config dump.
     * Any Throwable, including an OperationBlockingError from trialCheck, is wrapped in
     * RestoringAccountError with the cause kept.
     */
    public Account restoreAccountInfo(String dstAccount, String newPassword, boolean forceLocalServer, ZERestoreOperation op, AuthCredentialsRestorer authCredentialRestorer, AuthOtpsRestorer authOtpsRestorer, ConfigDumpRestorer configDumpRestorer) throws OperationBlockingError {
        try {
            // Old-id to new-id map shared by the whole restore; it is written and read only on the
            // external-restore paths below.
            ProvisioningBackupMap extMap = op.getExternalMap();
            // No state at the requested date raises InvalidBackupDateError, which the outer catch
            // then wraps like every other failure.
            if (!hasState())
                throw new InvalidBackupDateError(op, getZimbraId(), op.getHumanDate());
            assertState();

            // The trial check runs before any provisioning change, so a refused trial restore
            // leaves no account or domain behind.
            trialCheck(op);

            JSONObject jsonAttrs = mCurrentState.getJSONObject("attrs");
            // An existing account with the target name is reused and only modified; creation
            // attributes are applied just when it has to be created.
            Account newAccount = mProvisioning.getAccountByName(dstAccount);

            if (newAccount == null) {
                Map<String,Object> attrs = null;
                attrs = new HashMap<>();

                // Pins the mail host only at creation; the host is taken out of the later modify
                // map, so an existing account is never moved.
                if (forceLocalServer) {
                    attrs.put(ProvisioningImp.A_zimbraMailHost, ZEConfig.getCurrentServer());
                }

                boolean isResource = false;
                // Any objectClass value equal to zimbraCalendarResource makes the account be
                // created as a calendar resource.
                String objClass[] = getAttributeArray("objectClass");
                for(int n = 0; n < objClass.length; n++) {
                    if (objClass[n].equals("zimbraCalendarResource")) {
                        isResource = true;
                        break;
                    }
                }

                // These attributes are set at creation time; getAttribute returns null for missing
                // ones and StringUtils.isEmpty treats null and "" alike, so absent values are
                // skipped.
                String[] attributesToBeCopiedBeforeCreation = new String[]{ProvisioningImp.A_zimbraSpamIsNotSpamAccount, ProvisioningImp.A_zimbraSpamIsSpamAccount, ProvisioningImp.A_zimbraCOSId, "zimbraIsSystemResource"};
                for (String key : attributesToBeCopiedBeforeCreation ) {
                    String value = getAttribute(key);
                    if ( !StringUtils.isEmpty(value) ) {
                        attrs.put(key, value);
                    }
                }
                // A COS id that does not exist on this server is dropped so the create call falls
                // back to the default instead of failing.
                if (attrs.containsKey(ProvisioningImp.A_zimbraCOSId)) {
                    if (mProvisioning.getCosById((String)attrs.get(ProvisioningImp.A_zimbraCOSId)) == null) {
                        attrs.remove(ProvisioningImp.A_zimbraCOSId);
                    }
                }

                String domainName = getDomainName();
                Domain domainObj = mProvisioning.getDomainByName(domainName);

                // A missing domain is created only for an external restore; otherwise the create
                // call is left to fail and the error is wrapped.
                if (domainObj == null && op.isExternalRestore()) {
                    domainObj = mProvisioning.createDomain(domainName, new HashMap<>());
                }

                // Resources need displayName and the resource type at creation; if either is
                // missing from the backup, getString throws and the whole restore fails.
                if (isResource) {
                    String resAttrList[] = {"displayName", ProvisioningImp.A_zimbraCalResType};
                    for(int n = 0; n < resAttrList.length; n++) {
                        attrs.put(resAttrList[n], jsonAttrs.getString(resAttrList[n]));
                    }
                    newAccount = mProvisioning.createCalendarResource(dstAccount, newPassword, attrs);
                } else {
                    newAccount = mProvisioning.createAccount(dstAccount, newPassword, attrs);
                }
            }

            // Records the mapping from the backed-up id to the new account id so other restored
            // objects can resolve references to it; an existing mapping is kept.
            if (op.isExternalRestore()) {
                if (!extMap.has(getZimbraId())) {
                    extMap.add(getZimbraId(), newAccount.getId());
                }
            }

            // zimbraId and objectClass are handed to makeAttrMap as the whitelist; objectClass is
            // then overwritten explicitly from the backed-up value.
            List<String> whitelist = new ArrayList<String>();
            whitelist.add(ProvisioningImp.A_zimbraId);
            whitelist.add("objectClass");
            Map<String,Object> newAttrs = newAccount.getAttrs(false);
            Map<String,Object> attrs = JsonUtils.makeAttrMap(newAttrs, jsonAttrs, whitelist);
            // Normalises the object classes: organizationalPerson is removed (first occurrence
            // only) and inetOrgPerson is appended if absent. Example:
            // ["organizationalPerson","zimbraAccount"] becomes ["zimbraAccount","inetOrgPerson"].
            String objClass[] = getAttributeArray("objectClass");
            LinkedList<String> objClassList = new LinkedList<>(Arrays.asList(objClass));
            objClassList.remove("organizationalPerson");
            if (!objClassList.contains("inetOrgPerson"))
                objClassList.add("inetOrgPerson");
            objClass = objClassList.toArray(new String[objClassList.size()]);

            attrs.put("objectClass", objClass);

            // With a new password, the password and its modified time are taken from the target
            // account's current attributes, so the backed-up values cannot overwrite the password
            // just chosen.
            if (newPassword != null && newPassword.length() > 0) {
                attrs.put(ProvisioningImp.A_userPassword, newAttrs.get(ProvisioningImp.A_userPassword));
                attrs.put(ProvisioningImp.A_zimbraPasswordModifiedTime, newAttrs.get(ProvisioningImp.A_zimbraPasswordModifiedTime));
            }

            // Addressing and routing attributes are dropped, so the target keeps the name, host
            // and delivery settings it already has; aliases are added separately below.
            attrs.remove(ProvisioningImp.A_zimbraMailHost);
            attrs.remove(ProvisioningImp.A_zimbraMailTransport);
            attrs.remove(ProvisioningImp.A_mail);
            attrs.remove(ProvisioningImp.A_zimbraMailDeliveryAddress);
            attrs.remove(ProvisioningImp.A_zimbraMailAlias);
            attrs.remove("uid");

            if (op.getHideInGAL())
                attrs.put(ProvisioningImp.A_zimbraHideInGal, "TRUE");

            // Either admin flag set to exactly "TRUE" makes the account be reported to the
            // operation as a restored admin; the cast assumes a single string value.
            boolean isAdmin = false;
            if (attrs.containsKey(ProvisioningImp.A_zimbraIsAdminAccount)) {
                final String value = (String)attrs.get(ProvisioningImp.A_zimbraIsAdminAccount);
                if (value.equals("TRUE")) {
                    isAdmin = true;
                }
            }
            if (attrs.containsKey(ProvisioningImp.A_zimbraIsDomainAdminAccount)) {
                final String value = (String)attrs.get(ProvisioningImp.A_zimbraIsDomainAdminAccount);
                if (value.equals("TRUE")) {
                    isAdmin = true;
                }
            }
            if (isAdmin)
                op.addRestoredAdmin(dstAccount);

            // Collects the remapped child account lists; none of them is applied through attrs,
            // since those keys are removed from attrs further down.
            HashMap<String, Object> childAccountAttr = new HashMap<>();
            // On an external restore the COS id is remapped through extMap. The chain is: mapped
            // original id, else the mapped default COS with a warning, else no COS at all so the
            // current global default applies, with a second warning.
            if (op.isExternalRestore()) {
                if (attrs.containsKey(ProvisioningImp.A_zimbraCOSId)) {
                    String oldId = (String)attrs.get(ProvisioningImp.A_zimbraCOSId);
                    if (oldId.equals(ProvisioningImp.DEFAULT_COS_NAME)) {
                        // Default COS names are replaced by fixed ids before lookup because extMap
                        // is keyed by ids; the same fixed id is used as the fallback key below.
                        oldId = "e00428a1-0c00-11d9-836a-000d93afea2a";
                    }
                    if (oldId.equals(ProvisioningImp.DEFAULT_EXTERNAL_COS_NAME)) {
                        oldId = "f27456a8-0c00-11d9-280a-286d93afea2g";
                    }
                    if (extMap.has(oldId)) {
                        attrs.put(ProvisioningImp.A_zimbraCOSId, extMap.resolve(oldId));
                    } else {
                        op.incWarningCount();
                        ZELog.backup.warn(op, "Cannot find COS for account " + dstAccount + ": falling back to original default");
                        if (extMap.has("e00428a1-0c00-11d9-836a-000d93afea2a")) {
                            String newId = extMap.resolve("e00428a1-0c00-11d9-836a-000d93afea2a");
                            attrs.put(ProvisioningImp.A_zimbraCOSId, newId);
                        } else {
                            op.incWarningCount();
                            ZELog.backup.warn(op, "Cannot find restored default COS for account " + dstAccount + ": using current global default");
                            attrs.remove(ProvisioningImp.A_zimbraCOSId);
                        }
                    }
                } else {
                    // With no COS attribute and no COS on the domain, the restored default COS is
                    // used when extMap resolves it; otherwise a warning is counted.
                    if (!op.domainHasCos(getDomainName())) {
                        String newId = extMap.resolve("e00428a1-0c00-11d9-836a-000d93afea2a");
                        if (newId != null) {
                            attrs.put(ProvisioningImp.A_zimbraCOSId, newId);
                        } else {
                            op.incWarningCount();
                            ZELog.backup.warn(op, "Cannot find restored default COS for account " + dstAccount + ": using current global default");
                        }
                    }
                }

                // Whatever the remapping picked is checked again, and an id with no COS on this
                // server is removed so modify does not fail on it.
                final String currentCosId = (String)attrs.get(ProvisioningImp.A_zimbraCOSId);
                if ( currentCosId != null ) {
                    if ( mProvisioning.getCosById(currentCosId) == null ) {
                        op.incWarningCount();
                        ZELog.backup.warn(op, "Cannot find restored COS for account " + dstAccount + ": using default");
                        attrs.remove(ProvisioningImp.A_zimbraCOSId);
                    }
                }

                // External virtual accounts never receive a COS id, whatever the remapping found.
                if (newAccount.getAttr(ProvisioningImp.A_zimbraIsExternalVirtualAccount, "FALSE").equals("TRUE")) {
                    attrs.remove(ProvisioningImp.A_zimbraCOSId);
                }

                // Each child id is replaced by its mapped new id; unmapped ids are kept as they
                // are and counted as warnings. The next two loops apply the same rule to the two
                // visible-child attributes.
                List<String> childAccountList = new LinkedList<>();
                String[] childAccountArray = getAttributeArray(ProvisioningImp.A_zimbraChildAccount);
                for (int n = 0; childAccountArray != null && n < childAccountArray.length; n++) {
                    if (extMap.has(childAccountArray[n])) {
                        String newId = extMap.resolve(childAccountArray[n]);
                        childAccountList.add(newId);
                        ZELog.backup.debug(op, "Resolved Child Account: " + childAccountArray[n] + " => " + newId);
                    } else {
                        op.incWarningCount();
                        ZELog.backup.warn(op, "Unable to resolve Child Account: " + childAccountArray[n]);
                        childAccountList.add(childAccountArray[n]);
                    }
                }
                if (!childAccountList.isEmpty()) {
                    childAccountAttr.put(ProvisioningImp.A_zimbraChildAccount, childAccountList);
                }

                List<String> childVisibleAccountList = new LinkedList<>();
                String[] childVisibleAccountArray = getAttributeArray(ProvisioningImp.A_zimbraPrefChildVisibleAccount);
                for (int n = 0; childVisibleAccountArray != null && n < childVisibleAccountArray.length; n++) {
                    if (extMap.has(childVisibleAccountArray[n])) {
                        String newId = extMap.resolve(childVisibleAccountArray[n]);
                        childVisibleAccountList.add(newId);
                        ZELog.backup.debug(op, "Resolved Visible Child Account: " + childVisibleAccountArray[n] + " => " + newId);
                    } else {
                        op.incWarningCount();
                        ZELog.backup.warn(op, "Unable to resolve Visible Child Account: " + childVisibleAccountArray[n]);
                        childVisibleAccountList.add(childVisibleAccountArray[n]);
                    }
                }
                if (!childVisibleAccountList.isEmpty()) {
                    childAccountAttr.put(ProvisioningImp.A_zimbraPrefChildVisibleAccount, childVisibleAccountList);
                }

                List<String> childVisibleAccountList2 = new LinkedList<>();
                String[] childVisibleAccountArray2 = getAttributeArray(ProvisioningImp.A_zimbraChildVisibleAccount);
                for (int n = 0; childVisibleAccountArray2 != null && n < childVisibleAccountArray2.length; n++) {
                    if (extMap.has(childVisibleAccountArray2[n])) {
                        String newId = extMap.resolve(childVisibleAccountArray2[n]);
                        childVisibleAccountList2.add(newId);
                        ZELog.backup.debug(op, "Resolved Visible Child Account: " + childVisibleAccountArray2[n] + " => " + newId);
                    } else {
                        op.incWarningCount();
                        ZELog.backup.warn(op, "Unable to resolve Visible Child Account: " + childVisibleAccountArray2[n]);
                        childVisibleAccountList2.add(childVisibleAccountArray2[n]);
                    }
                }
                if (!childVisibleAccountList2.isEmpty()) {
                    childAccountAttr.put(ProvisioningImp.A_zimbraChildVisibleAccount, childVisibleAccountList2);
                }

            }

            // These attributes never go through the first modify. Intercept address is written
            // after items by restoreAccountInfoPostItems, and allow-from addresses are rebuilt by
            // restoreAllowSenders.
            attrs.remove(ProvisioningImp.A_zimbraInterceptAddress);
            attrs.remove(ProvisioningImp.A_zimbraChildVisibleAccount);
            attrs.remove(ProvisioningImp.A_zimbraPrefChildVisibleAccount);
            attrs.remove(ProvisioningImp.A_zimbraChildAccount);
            attrs.remove(ProvisioningImp.A_zimbraAllowFromAddress);

            // The two limits are set to 0 for the item restore; restoreAccountInfoPostItems later
            // writes the backed-up value or "" through restoreAccountLimit. Each is skipped when
            // its attribute-name constant is empty.
            if ( !ProvisioningImp.A_zimbraContactMaxNumEntries.isEmpty() ) {
                attrs.put(ProvisioningImp.A_zimbraContactMaxNumEntries, 0L);
            }
            if ( !ProvisioningImp.A_zimbraMailSignatureMaxLength.isEmpty() ) {
                attrs.put(ProvisioningImp.A_zimbraMailSignatureMaxLength, 0L);
            }

            // The copy is taken before removeInvalidLdapAttributes edits attrs, and the predicate
            // removes every key that is not one of the seven two-factor or app-specific-password
            // keys, so only those remain.
            final Map<String, Object> twoFactorAttrs = new HashMap<>(attrs);
            twoFactorAttrs.entrySet().removeIf(new Predicate<Map.Entry<String, Object>>() {
                @Override
                public boolean test(final Map.Entry<String, Object> stringObjectEntry) {
                    return (!stringObjectEntry.getKey().equals(ProvisioningImp.A_zimbraAppSpecificPassword) &&
                            !stringObjectEntry.getKey().equals(ProvisioningImp.A_zimbraTwoFactorAuthSecret) &&
                            !stringObjectEntry.getKey().equals(ProvisioningImp.A_zimbraTwoFactorAuthScratchCodes) &&
                            !stringObjectEntry.getKey().equals(ProvisioningImp.A_zimbraTwoFactorAuthEnabled) &&
                            !stringObjectEntry.getKey().equals(ProvisioningImp.A_zimbraMaxAppSpecificPasswords) &&
                            !stringObjectEntry.getKey().equals(ProvisioningImp.A_zimbraRevokeAppSpecificPasswordsOnPasswordChange) &&
                            !stringObjectEntry.getKey().equals(ProvisioningImp.A_zimbraAppSpecificPasswordDuration));
                }
            });

            // attrs is filtered in place here; the two-factor copy is filtered separately below
            // with a false flag.
            op.removeInvalidLdapAttributes(attrs);

            // A bulk modify is tried first; on any failure each attribute is written alone, so one
            // bad value no longer blocks the rest and single failures are only logged.
            try {
                newAccount.modify(attrs);
            } catch (Exception ex) {
                ZELog.backup.warn(op, "One or more attributes of the account cannot be restored. We'll try to set one attribute at a time...");
                restoreAttrOneAtTime(newAccount, attrs);
            }

            // The secret and the scratch codes are decrypted with the old account id and encrypted
            // again with the new id. A missing secret becomes "", which restoreSingleAttr still
            // writes because it only skips null values.
            if (!twoFactorAttrs.isEmpty()) {
                op.removeInvalidLdapAttributes(twoFactorAttrs, false);

                final String secret = (String) twoFactorAttrs.get(ProvisioningImp.A_zimbraTwoFactorAuthSecret);
                String newSecret = getNewEncryptedSecret(newAccount, secret);
                restoreSingleAttr(newAccount, ProvisioningImp.A_zimbraTwoFactorAuthSecret, newSecret, false);

                final String scratchCodes = (String) twoFactorAttrs.get(ProvisioningImp.A_zimbraTwoFactorAuthScratchCodes);
                newSecret = getNewEncryptedSecret(newAccount, scratchCodes);
                restoreSingleAttr(newAccount, ProvisioningImp.A_zimbraTwoFactorAuthScratchCodes, newSecret, false);

                final String authEnabled = (String) twoFactorAttrs.get(ProvisioningImp.A_zimbraTwoFactorAuthEnabled);
                // A missing enabled flag is null and restoreSingleAttr skips it.
                restoreSingleAttr(newAccount, ProvisioningImp.A_zimbraTwoFactorAuthEnabled, authEnabled, false);

                if(twoFactorAttrs.containsKey(ProvisioningImp.A_zimbraMaxAppSpecificPasswords)){
                    // These values are passed on as they are stored in the map, whatever their
                    // type.
                    final Object maxAppSpecificPassword = twoFactorAttrs.get(ProvisioningImp.A_zimbraMaxAppSpecificPasswords);
                    restoreSingleAttr(newAccount, ProvisioningImp.A_zimbraMaxAppSpecificPasswords, maxAppSpecificPassword, false);
                }

                if(twoFactorAttrs.containsKey(ProvisioningImp.A_zimbraRevokeAppSpecificPasswordsOnPasswordChange)){
                    final Object revokeAppSpecificPassword = twoFactorAttrs.get(ProvisioningImp.A_zimbraRevokeAppSpecificPasswordsOnPasswordChange);
                    restoreSingleAttr(newAccount, ProvisioningImp.A_zimbraRevokeAppSpecificPasswordsOnPasswordChange, revokeAppSpecificPassword, false);
                }

                if(twoFactorAttrs.containsKey(ProvisioningImp.A_zimbraAppSpecificPasswordDuration)){
                    final  Object appSpecificPasswordDuration = twoFactorAttrs.get(ProvisioningImp.A_zimbraAppSpecificPasswordDuration);
                    restoreSingleAttr(newAccount, ProvisioningImp.A_zimbraAppSpecificPasswordDuration, appSpecificPasswordDuration, false);
                }

                if(twoFactorAttrs.containsKey(ProvisioningImp.A_zimbraAppSpecificPassword)) {
                    // A temporary account built from the map is used only to read the multi-valued
                    // app-specific passwords as a collection, whatever form the map holds them in.
                    final Account dummyAccount = mProvisioning.createFakeAccount(twoFactorAttrs);
                    final Collection<String> specPasswordCollection = dummyAccount.getMultiAttr(ProvisioningImp.A_zimbraAppSpecificPassword);
                    final String[] specPasswords = specPasswordCollection.toArray(new String[0]);
                    restoreSingleAttr(newAccount, ProvisioningImp.A_zimbraAppSpecificPassword, specPasswords, false);
                }
            }

            // Aliases are added unless the operation asks to skip them. A single alias arrives as
            // a string and several as a JSON array; an alias already on the account (exact match)
            // is not added again, and a failed add counts as a warning.
            if (!op.getSkipAliases()) {
                if (jsonAttrs.has(ProvisioningImp.A_zimbraMailAlias)) {
                    final Object aliasObj = jsonAttrs.get(ProvisioningImp.A_zimbraMailAlias);
                    if ( aliasObj instanceof String ) {
                        boolean found = false;
                        String newAlias = (String) aliasObj;
                        Collection<String> aliasList = newAccount.getMailAlias();
                        for (String alias : aliasList) {
                            if (alias.equals(newAlias)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            try {
                                newAccount.addAlias(newAlias);
                            } catch (ZimbraException e) {
                                op.incWarningCount();
                                ZELog.backup.info(op, String.format("Unable to restore alias %s to %s", newAlias, dstAccount));
                            }
                        }
                    } else {
                        JSONArray array = jsonAttrs.getJSONArray(ProvisioningImp.A_zimbraMailAlias);
                        if (array != null) {
                            for (int n = 0; n < array.length(); n++) {
                                boolean found = false;
                                String newAlias = array.getString(n);
                                Collection<String> aliasList = newAccount.getMailAlias();
                                for (String alias : aliasList) {
                                    if (alias.equals(newAlias)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    try {
                                        newAccount.addAlias(newAlias);
                                    } catch (ZimbraException e) {
                                        op.incWarningCount();
                                        ZELog.backup.warn(op, String.format("Unable to restore alias %s to %s", newAlias, dstAccount));
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                ZELog.backup.info(op, "Skipping restore of aliases as required.");
            }

            // Maps each backed-up signature id to the id of the signature created or updated here;
            // identities and the account's default signature are remapped through it below.
            HashMap<String, String> signatureMap = new HashMap<String, String>();
            if (mCurrentState.has("signatures")) {
                ArrayList<String> signatureWhiteList = new ArrayList<>();
                signatureWhiteList.add(ProvisioningImp.A_zimbraSignatureId);
                signatureWhiteList.add(ProvisioningImp.A_zimbraSignatureName);
                signatureWhiteList.add(ProvisioningImp.A_zimbraCreateTimestamp);

                JSONArray signatures = mCurrentState.getJSONArray("signatures");

                for (int n = 0; n < signatures.length(); n++) {
                    JSONObject signature = signatures.getJSONObject(n);
                    Map<String,Object> attrs2 = new HashMap<>();
                    // Reuses newAttrs as the per-signature attribute map; the account attributes
                    // held there before are no longer needed.
                    newAttrs = JsonUtils.makeAttrMap(attrs2, signature, signatureWhiteList);
                    try {
                        Signature newSignature = null;
                        // A signature without a name falls back to the account's mail address as
                        // its name.
                        String signatureName = signature.optString(ProvisioningImp.A_zimbraSignatureName, newAccount.getMail());
                        try {
                            newSignature = newAccount.getSignatureByName(signatureName);
                        } catch (ZimbraException ex) {
                            // nop
                        }
                        // A signature with the same name is updated instead of duplicated, so
                        // repeating the restore keeps one signature per name.
                        if (newSignature == null) {
                            newSignature = newAccount.createSignature(signatureName, newAttrs);
                        } else {
                            newAccount.modifySignature(newSignature.getId(), newAttrs);
                        }
                        // A signature without an id makes getString throw JSONException, which
                        // this inner catch does not handle, so the whole account restore fails.
                        signatureMap.put(signature.getString(ProvisioningImp.A_zimbraSignatureId),newSignature.getId());
                    } catch (ZimbraException ex) {
                        op.incWarningCount();
                        ZELog.backup.warn(op, "Unable to add signature '" + signature.getString(ProvisioningImp.A_zimbraSignatureName) + "' to "+dstAccount);
                        ZELog.backup.debug(op, "Unable to add signature exception: "+ZEUtils.exceptionToString(ex));
                    }
                }
            }

            if (mCurrentState.has("identities")) {
                List<String> identityWhiteList = new ArrayList<>();
                identityWhiteList.add(ProvisioningImp.A_zimbraPrefIdentityName);
                identityWhiteList.add(ProvisioningImp.A_zimbraCreateTimestamp);

                JSONArray identities = mCurrentState.getJSONArray("identities");

                for (int n = 0; n < identities.length(); n++) {
                    JSONObject identity = identities.getJSONObject(n);
                    Map<String,Object> attrs2 = new HashMap<String, Object>();
                    newAttrs = JsonUtils.makeAttrMap(attrs2, identity, identityWhiteList);

                    // An identity whose id equals the account's own backed-up id is skipped; every
                    // other identity is created or updated by name.
                    if (getZimbraId().equals(identity.getString(ProvisioningImp.A_zimbraPrefIdentityId))) {
                        ZELog.backup.info("Skipping identity: "+newAttrs.get(ProvisioningImp.A_zimbraPrefIdentityId));
                    } else {
                        try {
                            String prefDefaultSignatureId = (String)newAttrs.get(ProvisioningImp.A_zimbraPrefDefaultSignatureId);
                            // Signature references inside the identity are switched to the new
                            // signature ids when a mapping exists; unmapped references stay as
                            // they are.
                            if (signatureMap.containsKey(prefDefaultSignatureId)) {
                                newAttrs.put(ProvisioningImp.A_zimbraPrefDefaultSignatureId,signatureMap.get(prefDefaultSignatureId));
                            }
                            String prefForwardReplySignatureId = (String)newAttrs.get(ProvisioningImp.A_zimbraPrefForwardReplySignatureId);
                            if (signatureMap.containsKey(prefForwardReplySignatureId)) {
                                newAttrs.put(ProvisioningImp.A_zimbraPrefForwardReplySignatureId,signatureMap.get(prefForwardReplySignatureId));
                            }

                            // On an external restore the folder-based identity selection is turned
                            // off, because its folder ids still point at the source mailbox.
                            if (op.isExternalRestore() && identity.has(ProvisioningImp.A_zimbraPrefWhenInFoldersEnabled)) {
                                boolean zimbraPrefWhenInFoldersEnabled = identity.getBoolean(ProvisioningImp.A_zimbraPrefWhenInFoldersEnabled);
                                if (zimbraPrefWhenInFoldersEnabled)
                                    newAttrs.put(ProvisioningImp.A_zimbraPrefWhenInFoldersEnabled, "FALSE");
                            }

                            String identityName = identity.getString(ProvisioningImp.A_zimbraPrefIdentityName);
                            Identity newIdentity = null;
                            try {
                                newIdentity = newAccount.getIdentityByName(identityName);
                            } catch (ZimbraException ex) {
                                ZELog.backup.err(ZEUtils.exceptionToString(ex));
                            }
                            // Identities are matched by name, so an existing one is modified in
                            // place rather than duplicated.
                            if (newIdentity == null) {
                                newIdentity = newAccount.createIdentity(identityName, newAttrs);
                            } else {
                                mProvisioning.modifyIdentity(newAccount, identityName, newAttrs);
                            }
                        } catch (ZimbraException ex) {
                            op.incWarningCount();
                            ZELog.backup.warn(op, "Unable to add identity '" + identity.getString(ProvisioningImp.A_zimbraPrefIdentityName) + "' to "+dstAccount);
                            ZELog.backup.debug(op, "Unable to add identity exception: "+ZEUtils.exceptionToString(ex));
                        }
                    }
                }
            }

            // The account's default signature id is remapped when known; otherwise it is unset
            // rather than left pointing at a signature that may not exist.
            if (signatureMap.containsKey(newAccount.getSignatureId())) {
                String newSignatureId = signatureMap.get(newAccount.getSignatureId());
                newAccount.setSignatureId(newSignatureId);
            } else {
                newAccount.unsetSignatureId();
            }


            // Rebuilds distribution list memberships. An entry with the account's original address
            // is moved to the new account name, and only addresses the new account owns (its name
            // or an alias) are added, to existing lists that do not already contain them.
            if (mCurrentState.has("groups")) {
                String originalMailAddress = getMailName();
                Set<String> allAddrsSet = new HashSet<String>(newAccount.getMailAlias());
                allAddrsSet.add(newAccount.getName());

                JSONArray groups = mCurrentState.getJSONArray("groups");
                for(int n = 0; n < groups.length(); n++) {
                    JSONObject obj = groups.getJSONObject(n);
                    String address = obj.getString("address");
                    String groupName = obj.getString("groupName");
                    if (address.equals(originalMailAddress)) {
                        address = newAccount.getName();
                    }

                    if (allAddrsSet.contains(address)) {
                        DistributionList dlist = mProvisioning.getDistributionListByName(groupName);
                        if (dlist != null && !dlist.getAllMembersSet().contains(address)) {
                            dlist.addMembers(Collections.singletonList(address));
                        }
                    }
                }
            }

            // Chat data is restored only when isSoldByZimbra() is false; a failure is logged and
            // does not stop the account restore.
            if(!PackageVendor.sInstance.isSoldByZimbra() && mCurrentState.has("chat")) {
                JSONObject chat = mCurrentState.getJSONObject("chat");
                try {
                    op.getChatBackupHelper().restoreFromJson(newAccount, chat, false);
                } catch (final Exception ex) {
                    ZELog.backup.warn("Unable to restore " + ModuleName.TEAM.getCommercialName() + " relationships for user: " + dstAccount);
                }
            }

            if(mCurrentState.has("accountConfig")) {
                final JSONObject originalConfigJson = mCurrentState.getJSONObject("accountConfig");
                final Mailbox mbox = Mailbox.getByAccount(newAccount);
                // Mailbox config from the backup is migrated onto the target mailbox; the meaning
                // of the true flag lives in AccountConfigMigrator.
                new AccountConfigMigrator(mbox, originalConfigJson).migrate(true);
            }

            authCredentialRestorer.restoreAuthCredentials(mCurrentState, newAccount);
            authOtpsRestorer.restoreAuthOtps(mCurrentState, newAccount);
            // A state with no config section is passed as an empty JSON object instead of null.
            configDumpRestorer.restoreConfig(Optional.ofNullable(mCurrentState.optJSONObject("config")).orElseGet(JSONObject::new), newAccount.getId(), ConfigType.account);

            ZELog.backup.info(op, "Account " + dstAccount + " restored");
            return newAccount;
        } catch (Throwable ex) {
            // The source account id is stored in the operation context before the wrapped error is
            // thrown, so the failing account can be identified.
            op.getContext().setAttr("lastAccountId", mZimbraId);
            OperationBlockingError newEx = new RestoringAccountError(op, dstAccount);
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * Decrypts with the old account id and encrypts again with the new one, since the stored value
     * is tied to the account id. Null or blank input returns "" without calling either method.
     */
    private String getNewEncryptedSecret(final Account newAccount, final String oldSecret) {
        String newSecret = "";
        if ( oldSecret != null && !oldSecret.trim().isEmpty() ) {
            String decrypted = DataSource.decryptData(getZimbraId(), oldSecret);
            newSecret = DataSource.encryptData(newAccount.getId(), decrypted);
        }
        return newSecret;
    }

    /**
     * Writes one attribute alone. A null or blank key or a null value is skipped, and a failed
     * write is only logged, so the caller never sees an exception.
     */
    private void restoreSingleAttr(final Account account, final String key, final Object value, final boolean ckeckImmutable){
        if ( key == null || key.trim().isEmpty() || value == null ) {
            return;
        }
        final HashMap<String, Object> singleAttr = new HashMap<>();
        singleAttr.put(key, value);
        try {
            account.modify(singleAttr, ckeckImmutable);
        }catch (Exception ex){
            ZELog.backup.warn("Can't restore " + key + " attribute. Skipping...");
        }
    }

    /**
     * Fallback after a failed bulk modify: every non-null value is written on its own with the
     * immutable check turned on, unlike the two-factor writes, which pass false.
     */
    private void restoreAttrOneAtTime(final Account account, final Map<String, Object> attrs) {
        if ( attrs.isEmpty() ) {
            return;
        }
        for ( final String key : attrs.keySet() ) {
            final Object value = attrs.get(key);
            if ( value == null )
                continue;
            restoreSingleAttr(account, key, value, true);
        }
    }

    /**
     * Runs after items are restored: each contact group id recorded by the operation for this
     * account is resolved through the destination account's map, and its member references are
     * fixed. Unmapped ids and contacts that cannot be loaded are skipped.
     */
    public void fixContactGroups(Mailbox newMbox, ZEBAccount dstbaccount, OperationContext context, ZERestoreOperation op) throws OperationBlockingError {
        ItemBackupMap map = dstbaccount.getMap(op.getForceAsExternalRestore());
        ContactGroupFixer fixer = new ContactGroupFixer(op.getExternalMap(), map, BackupModule.getResourceManager());
        Set<Integer> oldIdSet = op.getContactGroupSet(getZimbraId());
        for (int oldId : oldIdSet) {
            Integer newId = map.resolve(getZimbraId(), oldId);
            if (newId == null) continue;

            Contact contact;
            try {
                contact = newMbox.getContactById(context, newId);
            } catch (ZimbraException ignore) {
                continue;
            }
            ParsedContact pc = new ParsedContact(contact);
            ParsedContact newPc = fixer.resolveMembers(getZimbraId(), pc);
            // The fixer returns the same object when nothing changed; comparing by reference means
            // the contact is written only when resolveMembers built a new one.
            if (pc != newPc) {
                newMbox.modifyContact(context, newId, newPc);
            }
        }
    }

    /**
     * Puts the backed-up limit as a long, or "" when the key is missing or not numeric, which
     * replaces the 0 set by restoreAccountInfo. Example: a stored 500 gives 500L; no value gives
     * "". An empty key name does nothing.
     */
    private void restoreAccountLimit(String key, JSONObject jsonAttrs, Map<String, Object> attrs){
        if (!key.isEmpty()) {
            if (jsonAttrs.has(key)) {
                try {
                    long limit = jsonAttrs.getLong(key);
                    attrs.put(key, limit);
                    return;
                } catch (JSONException e) {
                    ZELog.backup.err(ZEUtils.exceptionToString(e));
                }
            }
            attrs.put(key, "");
        }
    }

    /**
     * Second restore phase, run after items so that item and folder maps hold the new ids. Order:
     * allowed senders, then datasources if requested (needs mDatasourceMap), then identity folder
     * ids, then limits, outgoing sieve script, default calendar and intercept address, all in one
     * modify.
     */
    public void restoreAccountInfoPostItems(Account newAccount, ZEBAccount dstBAccount, ZERestoreOperation op) throws OperationBlockingError {
        restoreAllowSenders(newAccount, dstBAccount, op);
        if (op.getRestoreDatasource())
            restoreDataSources(newAccount, dstBAccount, op);

        fixIdentitiesFolderId(newAccount, dstBAccount, op);
        assertState();

        try {
            JSONObject jsonAttrs = mCurrentState.getJSONObject("attrs");
            Map<String, Object> attrs = new HashMap<String, Object>();

            restoreAccountLimit(ProvisioningImp.A_zimbraContactMaxNumEntries, jsonAttrs, attrs);
            restoreAccountLimit(ProvisioningImp.A_zimbraMailSignatureMaxLength, jsonAttrs, attrs);

            if (jsonAttrs.has(ProvisioningImp.A_zimbraMailOutgoingSieveScript)) {
                String zimbraMailSieveScript = jsonAttrs.getString(ProvisioningImp.A_zimbraMailOutgoingSieveScript);
                attrs.put(ProvisioningImp.A_zimbraMailOutgoingSieveScript, zimbraMailSieveScript);
            }

            // The default calendar id may be stored as a string or an integer; it is written only
            // when the destination map knows it, otherwise the attribute is left as it is.
            if (jsonAttrs.has(ProvisioningImp.A_zimbraPrefDefaultCalendarId)) {
                Object calendarObj = jsonAttrs.get(ProvisioningImp.A_zimbraPrefDefaultCalendarId);
                Optional<Integer> calendarOpt = normalizeZimbraCalendarId(calendarObj);
                ItemBackupMap destinationMap = dstBAccount.getMap(op.getForceAsExternalRestore());

                if (calendarOpt.isPresent()) {
                    Integer calendarId = calendarOpt.get();
                    if (destinationMap.has(getZimbraId(),calendarId)) {
                        try {
                            attrs.put(ProvisioningImp.A_zimbraPrefDefaultCalendarId, String.valueOf( destinationMap.resolve(getZimbraId(), calendarId) ));
                        } catch (NumberFormatException e) {
                            ZELog.backup.warn("Unable to restore default calendar id: " + calendarId);
                        }
                    }
                }
            }

            if (jsonAttrs.has(ProvisioningImp.A_zimbraInterceptAddress)) {
                String zimbraInterceptAddress = jsonAttrs.getString(ProvisioningImp.A_zimbraInterceptAddress);
                attrs.put(ProvisioningImp.A_zimbraInterceptAddress, zimbraInterceptAddress);
            }

            // A system resource whose name is the configured spam or non-spam account is flagged
            // as a system account again.
            if(newAccount.isIsSystemResource() && isHamOrSpamAccount(newAccount)) {
                newAccount.setIsSystemAccount(true);
            }

            // Nothing is written when no value was collected.
            if (!attrs.isEmpty()) {
                newAccount.modify(attrs);
            }

        } catch (ZimbraException ex) {
            op.getContext().setAttr("lastAccountId", mZimbraId);
            OperationBlockingError newEx = new RestoringAccountError(op, newAccount.getName());
            newEx.initCause(ex);
            throw newEx;
        } catch (JSONException ex) {
            op.getContext().setAttr("lastAccountId", mZimbraId);
            OperationBlockingError newEx = new RestoringAccountError(op, newAccount.getName());
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * Turns a stored calendar id into an integer: "10" and 10 both give 10, "abc" gives empty with
     * a warning, and any other type, such as a Long, gives empty without a warning.
     */
    private Optional<Integer> normalizeZimbraCalendarId(Object calendarIdObj) {

        try {
            if(calendarIdObj instanceof String) {
                return Optional.of(Integer.valueOf((String)calendarIdObj));
            }

            if(calendarIdObj instanceof Integer) {
                return Optional.of(((Integer)calendarIdObj));
            }

        } catch (NumberFormatException e) {
            ZELog.backup.warn("Unable to restore default calendar id: " + calendarIdObj);
        }

        return Optional.empty();
    }

    /**
     * True only when the account name equals one of the two global spam and non-spam account
     * settings; a null name is never a match.
     */
    private boolean isHamOrSpamAccount(Account newAccount) {
        Config config =  mProvisioning.getConfig();
        String name = newAccount.getName();
        return name != null &&
                (name.equals(config.getAttr(ProvisioningImp.A_zimbraSpamIsNotSpamAccount, false)) ||
                 name.equals(config.getAttr(ProvisioningImp.A_zimbraSpamIsSpamAccount, false)));
    }

    /**
     * Restores delegated rights first; failures there are logged and do not stop the method. Then
     * each allow-from address that names an existing account gets a send-as grant to the restored
     * account on that account plus an update of its delegated-sender preference, and the remaining
     * addresses are set as the restored account's allow-from list.
     */
    private void restoreAllowSenders(Account newAccount, ZEBAccount dstBAccount, ZERestoreOperation op) throws OperationBlockingError {
        assertState();
        LinkedList<String> filteredSenders = new LinkedList<String>();
        try {
            JSONObject attrs = mCurrentState.getJSONObject("attrs");

            RestoreAccountDelegatedRights restoreDelegatedRights = new RestoreAccountDelegatedRights(mProvisioning, op);
            try {
                restoreDelegatedRights.restoreAccountRights(newAccount, attrs);
                restoreDelegatedRights.setZimbraPrefAllowAddressForDelegatedSender(newAccount, attrs);
            } catch (Exception e) {
                ZELog.backup.warn(op, "Unable to restore zimbraACE settings for " + newAccount.getName() + ": " + e.getMessage());
            }

            // getJSONArray expects an array here; any JSONException ends the method as
            // RestoringAccountError.
            if (attrs.has(ProvisioningImp.A_zimbraAllowFromAddress)) {
                JSONArray allowedSenders = attrs.getJSONArray(ProvisioningImp.A_zimbraAllowFromAddress);
                for (Object o : allowedSenders) {
                    String accountMail = String.valueOf(o);
                    try {
                        Account allowedAccount = mProvisioning.getAccountByName(accountMail);
                        if(allowedAccount != null) {
                            String targetType = TargetType.account.getCode();
                            String right = RightConstants.RT_sendAs;
                            // The target is the account named in the allow-from list and the
                            // grantee is the restored account, so the restored account may send as
                            // that account.
                            mProvisioning.grantRight(targetType,
                                    Targetby.name,
                                    allowedAccount.getName(),
                                    GranteeType.GT_USER.getCode(),
                                    GrantedBy.name,
                                    newAccount.getName(),
                                    right);

                            Collection<String> currAddrs = allowedAccount.getMultiAttr(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender);
                            Set<String> addrsLowercase = new HashSet<String>(currAddrs.size());
                            for (String a : currAddrs)
                                addrsLowercase.add(a.toLowerCase());

                            Map<String, Object> map = new HashMap<String, Object>();

                            Utils.addToMultiMap(map, "+"+ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender, allowedAccount.getName());
                            mProvisioning.modifyAttrs(allowedAccount, map);
                        } else {
                            // Addresses with no matching account are kept as plain allow-from
                            // addresses instead of grants.
                            filteredSenders.add(accountMail);
                        }
                    } catch (ZimbraException ex) {
                        ZELog.backup.warn(op, "Unable to restore zimbraPrefAllowAddressForDelegatedSender settings for " + newAccount.getName() + ": " + ex.getMessage());
                    }
                }
            }

            if(!filteredSenders.isEmpty()) {
                try {
                    newAccount.setAllowFromAddress(filteredSenders);
                }
                catch ( ZimbraException ex ) {
                    ZELog.backup.warn(op, "Unable to restore zimbraAllowFromAddress settings for " + newAccount.getName());
                }
            }

        } catch (JSONException ex) {
            op.getContext().setAttr("lastAccountId", mZimbraId);
            OperationBlockingError newEx = new RestoringAccountError(op, newAccount.getName());
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * Recreates or updates each backed-up datasource by name. The stored password is decrypted
     * with the old datasource id as key and dropped when longer than the allowed maximum. A
     * datasource is handled only if its old folder id is in mDatasourceMap, and the folder id is
     * replaced by the mapped one.
     */
    private void restoreDataSources(Account newAccount, ZEBAccount dstBAccount, ZERestoreOperation op) throws OperationBlockingError {
        assertState();
        try {
            if (mCurrentState.has("datasources")) {
                List<String> datasourceWhiteList = new ArrayList<>();
                datasourceWhiteList.add(ProvisioningImp.A_zimbraDataSourceId);
                datasourceWhiteList.add(ProvisioningImp.A_zimbraDataSourceName);
                datasourceWhiteList.add(ProvisioningImp.A_zimbraDataSourceFolderId);
                datasourceWhiteList.add(ProvisioningImp.A_zimbraDataSourcePassword);
                datasourceWhiteList.add(ProvisioningImp.A_zimbraCreateTimestamp);

                JSONArray datasources = mCurrentState.getJSONArray("datasources");

                for (int n = 0; n < datasources.length(); n++) {
                    JSONObject datasource = datasources.getJSONObject(n);
                    Map<String, Object> attrs = new HashMap<>();
                    Map<String, Object> newAttrs = JsonUtils.makeAttrMap(attrs, datasource, datasourceWhiteList);
                    try {
                        String datasourceName = datasource.getString(ProvisioningImp.A_zimbraDataSourceName);

                        String oldDatasourceId = datasource.getString(ProvisioningImp.A_zimbraDataSourceId);
                        String oldEncryptedPassword = null;
                        if (datasource.has(ProvisioningImp.A_zimbraDataSourcePassword)) {
                            oldEncryptedPassword = datasource.getString(ProvisioningImp.A_zimbraDataSourcePassword);
                        }
                        String dencryptedPassword = null;
                        if (oldEncryptedPassword != null) {
                            try {
                                // A password that fails to decrypt is logged and the datasource is
                                // restored without it.
                                dencryptedPassword = DataSource.decryptData(oldDatasourceId, oldEncryptedPassword);
                            } catch (Exception ex) {
                                ZELog.backup.err(ZEUtils.exceptionToString(ex));
                            }
                        }

                        if (dencryptedPassword != null && dencryptedPassword.length() > ProvisioningImp.DATASOURCE_PASSWORD_MAX_LENGTH) {
                            ZELog.backup.warn("Datasource password too long for '"+datasource.getString(ProvisioningImp.A_zimbraDataSourceName)+"', skipping password restore");
                            dencryptedPassword = null;
                        }

                        int oldFolderId = datasource.getInt(ProvisioningImp.A_zimbraDataSourceFolderId);

                        if (mDatasourceMap.containsKey(oldFolderId)) {
                            int folderId = mDatasourceMap.get(oldFolderId);
                            newAttrs.put(ProvisioningImp.A_zimbraDataSourceFolderId, String.valueOf(folderId));
                            DataSource newDatasource = null;
                            try {
                                newDatasource = newAccount.getDataSourceByName(datasourceName);
                            } catch (ZimbraException e) {
                                // nop
                            }
                            // A new datasource gets the plain decrypted password in its
                            // attributes, while an existing one gets it encrypted with its own id;
                            // only the shown branches differ.
                            if (newDatasource == null) {
                                String dataSourceType = datasource.getString(ProvisioningImp.A_zimbraDataSourceType);
                                // When the type attribute is null, the type is derived from
                                // objectClass; if that fails too the datasource is skipped with an
                                // error.
                                if (dataSourceType == null) {
                                    dataSourceType = getDataSourceType(datasource);
                                    if (dataSourceType == null) {
                                        ZELog.backup.err(op, "Unable to add datasource '" + datasourceName + "'. Can't retrieve its type.");
                                        continue;
                                    }
                                }

                                DataSourceType type = DataSourceType.fromString(dataSourceType);
                                if (dencryptedPassword != null) {
                                    newAttrs.put(ProvisioningImp.A_zimbraDataSourcePassword, dencryptedPassword);
                                }
                                newDatasource = newAccount.createDataSource(type, datasourceName, newAttrs, false);
                                // A newly created GAL datasource also runs its import into its
                                // folder right away.
                                if (type.name().equals(DataSourceType.gal)) {
                                    DataImport dataImport = DataSourceManager.getDataImport(newDatasource);
                                    if (dataImport.isGalImport()) {
                                        dataImport.importGal(newDatasource.getFolderId(), true, true);
                                    }
                                }
                            } else {
                                String id = newDatasource.getId();
                                if (dencryptedPassword != null) {
                                    newAttrs.put(ProvisioningImp.A_zimbraDataSourcePassword, DataSource.encryptData(id, dencryptedPassword));
                                }
                                newAccount.modifyDataSource(newDatasource.getId(), newAttrs);
                            }
                        } else {
                            ZELog.backup.warn(op, "Unable to add datasource '" + datasourceName + "'. Datasource folder doesn't exist.");
                        }
                    } catch (ZimbraException ex) {
                        ZELog.backup.warn(op, "Unable to add datasource '" + datasource.getString(ProvisioningImp.A_zimbraDataSourceName) + "' to " + newAccount.getName());
                        ZELog.backup.debug(op, "Unable to add datasource exception: " + ZEUtils.exceptionToString(ex));
                    }
                }


            }
        } catch (JSONException ex) {
            op.getContext().setAttr("lastAccountId", mZimbraId);
            OperationBlockingError newEx = new RestoringAccountError(op, newAccount.getName());
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * Returns the type for the first objectClass value found in objectClassToDataSourceType.
     * Missing or malformed objectClass data, or no known class, gives null.
     */
    private String getDataSourceType(JSONObject datasource)  {
        try {
            JSONArray objectClass = datasource.getJSONArray("objectClass");
            int size = objectClass.length();
            Object obj;
            for(int i = 0; i < size; i++) {
                obj = objectClass.get(i);

                if (obj != null) {
                    String str = obj.toString();
                    if (objectClassToDataSourceType.containsKey(str)) {
                        return objectClassToDataSourceType.get(str);
                    }
                }
            }

            return null;

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads mCurrentState directly, so a state must already be loaded. Returns true when any
     * backed-up datasource uses itemId as its folder; a malformed entry stops the scan and gives
     * false.
     */
    public boolean isDatasource(int itemId) {
        if (mCurrentState.has("datasources")) {
            try{
                JSONArray datasources = mCurrentState.getJSONArray("datasources");
                for (int n = 0; n < datasources.length(); n++) {
                    JSONObject datasource = datasources.getJSONObject(n);
                    if(datasource.getInt(ProvisioningImp.A_zimbraDataSourceFolderId) == itemId)
                        return true;
                }
            } catch (JSONException ignored) {}
        }
        return false;
    }

    /**
     * For each identity other than the account's own, folder ids used for identity selection are
     * remapped and written to the existing identity of the same name; identities not found are not
     * created here.
     */
    public void fixIdentitiesFolderId(Account newAccount, ZEBAccount dstBAccount, ZERestoreOperation op) throws OperationBlockingError {
        assertState();
        try {
            if (mCurrentState.has("identities")) {

                List<String> identityWhiteList = new ArrayList<>();
                identityWhiteList.add(ProvisioningImp.A_zimbraPrefIdentityName);
                identityWhiteList.add(ProvisioningImp.A_zimbraCreateTimestamp);
                identityWhiteList.add(ProvisioningImp.A_zimbraPrefDefaultSignatureId);
                identityWhiteList.add(ProvisioningImp.A_zimbraPrefForwardReplySignatureId);

                JSONArray identities = mCurrentState.getJSONArray("identities");

                for (int n = 0; n < identities.length(); n++) {
                    JSONObject identity = identities.getJSONObject(n);
                    Map<String,Object> attrs = new HashMap<>();
                    Map<String,Object> newAttrs = JsonUtils.makeAttrMap(attrs, identity, identityWhiteList);

                    if (!identity.getString(ProvisioningImp.A_zimbraPrefIdentityId).equals(getZimbraId())) {

                        if (identity.has(ProvisioningImp.A_zimbraPrefWhenInFolderIds)) {
                            handleZimbraPrefWhenInFolderIds(dstBAccount, op, newAttrs);
                        }

                        String identityName = identity.getString(ProvisioningImp.A_zimbraPrefIdentityName);
                        Identity newIdentity     = null;

                        try {
                            newIdentity = newAccount.getIdentityByName(identityName);
                            if (newIdentity != null){
                                // Selection by folder is set to enabled only when newAttrs has no
                                // value for it yet.
                                newAttrs.putIfAbsent(ProvisioningImp.A_zimbraPrefWhenInFoldersEnabled, "TRUE");
                                mProvisioning.modifyIdentity(newAccount, identityName, newAttrs);
                            }
                        } catch (ZimbraException ex) {
                            ZELog.backup.err(ZEUtils.exceptionToString(ex));
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            op.getContext().setAttr("lastAccountId", mZimbraId);
            OperationBlockingError newEx = new RestoringAccountError(op, newAccount.getName());
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * Rewrites the identity's folder id list. A plain id such as "257" is resolved against this
     * account in the destination map; an id with a prefix such as "oldId:257" is resolved through
     * decodeWhenInExternalFolderId. Ids that cannot be resolved are dropped from the list.
     */
    public void handleZimbraPrefWhenInFolderIds(ZEBAccount dstBAccount, ZERestoreOperation op, Map<String, Object> newAttrs) throws OperationBlockingError {
        // A temporary account built from the map is used only to read the attribute as a
        // multi-valued collection.
        Account supportEntry     = mProvisioning.createFakeAccount(newAttrs);
        Collection<String> oldWhenInFolderIds = supportEntry.getMultiAttr(ProvisioningImp.A_zimbraPrefWhenInFolderIds);
        List<String> newIds = new ArrayList<>();
        for (String valueString : oldWhenInFolderIds) {
            Optional<String> optId;
            if(valueString.contains(":")) {
                optId = decodeWhenInExternalFolderId( op, valueString);
            } else {
                optId = resolveWhenInFolderId(mZimbraId, Integer.parseInt(valueString), dstBAccount, op);
            }

            optId.ifPresent(newIds::add);
        }

        newAttrs.put(ProvisioningImp.A_zimbraPrefWhenInFolderIds, newIds.toArray(new String[0]));
    }

    /**
     * Splits "accountId:itemId" at the colon; Pattern.quote makes the regex split match the colon
     * literally. The account id is first mapped through extMap when it can be, that account's
     * backup is opened, and the folder is resolved there. Example: "abc:300", abc mapped to xyz,
     * 300 resolved to 512, gives "xyz:512".
     */
    private Optional<String> decodeWhenInExternalFolderId( ZERestoreOperation op, String oldWhenInFolderIdObj) throws OperationBlockingError {
        String valueStr;
        valueStr = oldWhenInFolderIdObj;
        ProvisioningBackupMap extMap = op.getExternalMap();

        if(valueStr.contains(":")) {
            String[] oldZimbraIdWithItemId = valueStr.split(Pattern.quote(":"));
            String oldZimbraId = oldZimbraIdWithItemId[0];
            String oldItemId = oldZimbraIdWithItemId[1];
            String newZimbraId = oldZimbraId;

            if ( Objects.nonNull(extMap) && extMap.has(oldZimbraId)) {
                newZimbraId = extMap.resolve(oldZimbraId);
            }
            // The backup is looked up by the mapped id, and the same id is the key for resolving
            // the folder.
            ZEBAccount zebAccount = BackupModule.getResourceManager().getBAccountFromId(mBasePath, mBackupStoreAccessor.getBlobsVFS(), newZimbraId);
            String prefix = newZimbraId.concat(":");
            return resolveWhenInFolderId(newZimbraId, Integer.parseInt(oldItemId), zebAccount, op).map(prefix::concat);
        }
        return Optional.empty();
    }

    /**
     * Looks up the pair (zimbraId, old folder id) in the given account's map and returns the new
     * id as a string, or empty with a warning when the map has no entry.
     */
    public Optional<String> resolveWhenInFolderId(String zimbraId, int oldWhenInFolderId, ZEBAccount zebAccount, ZERestoreOperation op) throws OperationBlockingError {
        ZELog.backup.info("Resolving identity folder: " + oldWhenInFolderId + "...");
        Integer newWhenInFolderId = null;

        if ( zebAccount.getMap(op.getForceAsExternalRestore()).has(zimbraId, oldWhenInFolderId) ) {
            newWhenInFolderId = zebAccount.getMap(op.getForceAsExternalRestore()).resolve(zimbraId, oldWhenInFolderId);
        }

        if (newWhenInFolderId != null) {
            ZELog.backup.info("Resolved in: " + newWhenInFolderId);
            return Optional.of(String.valueOf(newWhenInFolderId));
        }

        ZELog.backup.warn("Identity folder not resolved.");
        return Optional.empty();
    }

    /**
     * Scan step for the account itself. After the trial check it dumps attributes, identities,
     * signatures, datasources, groups, chat and mailbox config, and compares them section by
     * section with the latest stored state. A new state, with the mailbox id as mid, is written
     * only for a new account, a change or a missing section; the sequence is updated in both
     * outcomes.
     */
    public void synchronize(Account account, Mailbox mbox, int newSequence, ZEScanOperation op) throws OperationBlockingError {
        try {
            trialCheck(op);
            op.removeFromExistingBAccountList(getZimbraId());

            JSONObject accountMetadata = dumpAccountMetadata(account);
            JSONArray identities = dumpAccountIdentities(account);
            JSONArray signatures = dumpAccountSignatures(account);
            JSONArray datasources = dumpAccountDatasources(account);
            JSONArray groups = dumpAccountGroups(account);
            final JSONObject chat;
            // Chat is stored as an empty object when the operation is both an export and a ZxMig
            // run.
            if(op.isExport() && op.isZxMig()){
                chat = new JSONObject();
            }else{
                chat = dumpAccountChat(mProvisioning, op, account);
            }
            final JSONObject accountConfig = dumpAccountConfig(op, account, mbox);
            // A null date asks the metadata for the latest state, whatever mDate is.
            JSONObject lastState = mMetadata.getState(null);

            if (lastState != null){
                boolean differs = false;
                JSONObject oldJSONAttrs = lastState.getJSONObject("attrs");
                if (!accountMetadata.equals(oldJSONAttrs)) {
                    differs = true;
                }
                else if(
                        !lastState.has("identities") ||
                        !lastState.has("signatures") ||
                        !lastState.has("datasources") ||
                        !lastState.has("identities") ||
                        !lastState.has("groups") ||
                        !lastState.has("chat") ||
                        !lastState.has("accountConfig")
                ){
                    differs = true;
                }
                else {
                    JSONArray oldIdentities = lastState.getJSONArray("identities");
                    if (!identities.equals(oldIdentities)) {
                        differs = true;
                    } else {
                        JSONArray oldSignatures = lastState.getJSONArray("signatures");
                        if (!signatures.equals(oldSignatures)) {
                            differs = true;
                        } else {

                            JSONArray oldDatasources = lastState.getJSONArray("datasources");
                            if (!datasources.equals(oldDatasources)) {
                                differs = true;
                            } else {
                                JSONArray oldGroups = lastState.getJSONArray("groups");
                                if (!groups.equals(oldGroups)) {
                                    differs = true;
                                } else {

                                    JSONObject oldChat = lastState.getJSONObject("chat");
                                    if (!chat.equals(oldChat)) {
                                        differs = true;
                                    } else {

                                        final JSONObject oldAccountConfig = lastState.getJSONObject("accountConfig");
                                        if (!accountConfig.equals(oldAccountConfig)) {
                                            differs = true;
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                // Nothing changed: only the sequence is moved forward, so repeated scans of an
                // unchanged account add no new states.
                if (!differs){
                    setLastSequence(newSequence);
                    return;
                }

                ZELog.backup.debug("Updated account: " + account.getName());
                op.getContext().inc("numUpAccounts");
            } else {
                ZELog.backup.debug("New account: " + account.getName());
                op.getContext().inc("numNewAccounts");
            }

            JSONObject newState = mMetadata.createNewState();
            newState.put("mid", String.valueOf(mbox.getId()));
            newState.put("attrs", accountMetadata);
            newState.put("identities",identities);
            newState.put("signatures",signatures);
            newState.put("datasources",datasources);
            newState.put("groups",groups);
            newState.put("chat", chat);
            newState.put("accountConfig", accountConfig);

            mMetadata.addNewState( newState );

            setLastSequence(newSequence);

        } catch( ZimbraException ex) {
            ZELog.backup.warn( op, "Exception on synchronize account: " + ZEUtils.exceptionToString(ex));
        } catch( JSONException ex) {
            ZELog.backup.warn( op, "Exception on synchronize account: " + ZEUtils.exceptionToString(ex));
        } catch( OperationBlockingError ex) {
            // Blocking errors keep propagating, tagged with the operation and with this account id
            // in the context.
            op.getContext().setAttr("lastAccountId", mZimbraId);
            ex.setOperation(op);
            throw ex;
        }
    }

    /**
     * Appends a state holding only deleted=true. It returns early when isDeleted is already true,
     * which includes having no state at all, so an account is marked at most once.
     */
    public void delete(ZEScanOperation op) throws OperationBlockingError {
        if(isDeleted()){
            return;
        }
        op.getContext().inc("numDeletedAccounts");
        try{
            ZELog.backup.info(op, "Marking account " + getMailName() + " as deleted");
            JSONObject newState = mMetadata.createNewState();
            newState.put("deleted", true);
            mMetadata.addNewState(newState);
            op.getContext().inc("numUpAccounts");
        } catch ( OperationBlockingError ex) {
            op.getContext().setAttr("lastAccountId", mZimbraId);
            ex.setOperation(op);
            throw ex;
        }
    }

    /**
     * No state at the current date counts as deleted; otherwise the state's deleted flag decides,
     * false when absent.
     */
    public boolean isDeleted() throws OperationBlockingError {
        if(hasState()){
            assertState();
            return mCurrentState.optBoolean("deleted", false);
        }
        else{
            return true;
        }
    }

    /**
     * False when there is no state or the attrs section cannot be read.
     */
    public boolean isSystemResource() throws OperationBlockingError {
        if(hasState()) {
            assertState();

            try {
                JSONObject jsonAttrs = mCurrentState.getJSONObject("attrs");
                return jsonAttrs.optBoolean(ProvisioningImp.A_zimbraIsSystemResource, false);
            }  catch (Exception ignored){}
        }

        return false;
    }

    /**
     * Backs up one mailbox item, first writing an account state with sequence 0 if none exists.
     * The type codes pick how: for 4 each message returned by getMessagesByConversation for the
     * item's id is stored under its own id, 12 goes through the negated id, and every other type
     * is stored under its own id. Each ZEBItem is closed in a finally block even when
     * synchronizing it fails.
     */
    public void synchronize(Item item, Mailbox mbox, ZEScanOperation op) throws OperationBlockingError, TrivialIOError {
        try {
            op.removeFromExistingItemList(item.getId());
            op.getContext().inc("numBackuppedItems");
            if (!hasState())
                synchronize( mbox.getAccount(), mbox, 0, op );

            switch(item.getType()) {
                case 4:
                    OperationContext zContext = mProvisioning.createZContext();
                    Iterator<Message> it = mbox.getMessagesByConversation(zContext, item.getId()).iterator();
                    while(it.hasNext()) {
                        Item message = it.next();
                        ZEBItem bitem = getBItem(message.getId());
                        try {
                            bitem.synchronize(message, op);
                        } finally {
                            bitem.close();
                        }
                    }
                    break;
                case 12:
                    // the negated id is the id of the underlying message
                    ZEBItem bitem = getBItem(-item.getId());
                    try {
                        OperationContext zContext1 = mProvisioning.createZContext();
                        Item message = mbox.getMessageById(zContext1, -item.getId());
                        bitem.synchronize(message, op);
                    } finally {
                        bitem.close();
                    }
                    break;
                default:
                    ZEBItem bitem2 = getBItem(item.getId());
                    try {
                        bitem2.synchronize(item, op);
                    } finally {
                        bitem2.close();
                    }
                    break;

            }
        } catch( NoSuchItemException ex) {
            ZELog.backup.warn( this, "Item " + item.getId() + " for account " + mbox.getAccountId() + " skipped cause it no longer exists." );
        } catch( ZimbraException ex) {
            OperationBlockingError newEx = new OperationBlockingError(op);
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * True when the account directory exists on disk.
     */
    public boolean verifyIfAccountExistsInBackupPath(){
        return Files.exists(Paths.get(mPath));
    }

    /**
     * Deletes the backed-up items one by one, calling checkOperationState before each. Negative
     * ids are turned positive, matching the negated-id convention in synchronize: -7 deletes item
     * 7. The first failure aborts the loop as UnableToDeleteIdOnAccountError carrying the id as
     * given.
     */
    public void deleteItems(Set<Integer> itemList, ZEScanOperation op) throws OperationBlockingError {
        Iterator<Integer> it = itemList.iterator();
        while(it.hasNext()) {
            op.checkOperationState();
            int id = it.next();
            try {
                ZEBItem bitem = getBItem(id > 0 ? id : -id);
                try {
                    bitem.delete(op);
                } finally {
                    bitem.close();
                }
            } catch (OperationBlockingError ex) {
                OperationBlockingError newEx = new UnableToDeleteIdOnAccountError(op, id, getZimbraId());
                newEx.initCause(ex);
                throw newEx;
            }
        }
    }

    /**
     * Item objects come from the resource manager; callers close them, as the synchronize and
     * delete paths do.
     */
    public ZEBItem getBItem(int itemId) {
        return BackupModule.getResourceManager().getBItem(this, itemId);
    }

    /**
     * Opens another account's backup under the same base path and blob store.
     */
    public ZEBAccount getColleague(String zimbraId) throws OperationBlockingError {
        return BackupModule.getResourceManager().getBAccountFromId( mBasePath, mBackupStoreAccessor.getBlobsVFS(), zimbraId);
    }

    /**
     * Writes pending metadata and closes the item map.
     */
    public void close() throws OperationBlockingError {
        flush();
    }

    public String getPath() {
        return mPath;
    }

    public String getBasePath() {
        return mBasePath;
    }

    /**
     * The base is made absolute first. Example: base "/data/backup" and id "abc" give
     * "/data/backup/accounts/abc".
     */
    public static String getPath(String path, String zimbraId) {
        path = new File(path).getAbsolutePath();
        return path + "/accounts/" + zimbraId;
    }

    /**
     * Loads the state for mDate on first use and keeps it until setDate changes the date. No state
     * at that date throws InvalidOperationOnMetadataError, so each reader either checks hasState
     * first or accepts that error.
     */
    public void assertState() throws OperationBlockingError {
        if (mCurrentState == null) {
            mCurrentState = mMetadata.getState(mDate);
            if (mCurrentState == null) {
                throw new InvalidOperationOnMetadataError(getPath());
            }
        }
    }


    public ZEBackupMetadata getMetadata() {
        return mMetadata;
    }

    /**
     * Returns null when attrs or the key cannot be read, instead of throwing.
     */
    public String getAttribute(String key) throws OperationBlockingError {
        assertState();

        try {
            JSONObject accountInfo = mCurrentState.getJSONObject("attrs");
            return accountInfo.getString(key);
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Array values are converted element by element, a single value becomes a one-element array,
     * and a missing key gives an empty array. Example: a stored alias list of two strings gives
     * two elements, one stored string gives one.
     */
    public String[] getAttributeArray(String key) throws OperationBlockingError {
        assertState();

        try {
            JSONObject accountInfo = mCurrentState.getJSONObject("attrs");

            if (accountInfo.has(key)) {
                final Object obj = accountInfo.get(key);
                if ( obj instanceof JSONArray ) {
                    JSONArray jsonArray = accountInfo.getJSONArray(key);
                    return JsonUtils.jsonArrayToArray(jsonArray);
                }
                else {
                    String[] list = new String[1];
                    list[0] = accountInfo.getString(key);
                    return list;
                }

            }
            else {
                return new String[0];
            }
        } catch (JSONException ex) {
            OperationBlockingError newEx = new OperationBlockingError();
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * Case-sensitive exact match against the delivery address and the alias list.
     */
    public boolean hasAlias(String mail) throws OperationBlockingError {
        String accountMail = getAttribute(ProvisioningImp.A_zimbraMailDeliveryAddress);
        if (accountMail != null && accountMail.equals(mail)) {
            return true;
        }

        String aliasList[] = getAttributeArray(ProvisioningImp.A_zimbraMailAlias);
        if (aliasList != null) {
            for(int n = 0; n < aliasList.length; n++) {
                String alias = aliasList[n];
                if (alias.equals(mail)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses end_date when the state has one, else start_date. Example: a state that ended before
     * cdate is before it; a state with no end date is before cdate when it started before it. No
     * state gives false.
     */
    public boolean stateIsBefore(Date cdate) throws OperationBlockingError {
        if (!hasState()) return false;
        assertState();

        try{

            long endDateMs = mCurrentState.optLong("end_date", 0);

            if (endDateMs != 0) {
                Date endDate = new Date(endDateMs);
                return endDate.before(cdate);
            } else {
                long startDateMs = mCurrentState.getLong("start_date");
                Date startDate = new Date(startDateMs);

                return startDate.before(cdate);
            }
        }
        catch(JSONException ex) {
            OperationBlockingError newEx = new OperationBlockingError();
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * Compares only the start date; no state gives false.
     */
    public boolean stateIsAfter(Date cdate) throws OperationBlockingError {
        if (!hasState()) return false;
        assertState();

        try{

            long startDateMs = mCurrentState.getLong("start_date");
            Date startDate = new Date(startDateMs);

            return startDate.after(cdate);

        }
        catch(JSONException ex) {
            OperationBlockingError newEx = new OperationBlockingError();
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * The sequence stored in the stat file, with "0" when absent; a non-numeric value also gives
     * 0.
     */
    public int getLastSequence() throws OperationBlockingError {
        try {
            return Integer.parseInt(mMetadata.getStatField("sequence", "0"));
        }
        catch(NumberFormatException ex) {}
        return 0;
    }

    public void setLastSequence(int sequence) throws OperationBlockingError {
        mMetadata.setStatField("sequence", String.valueOf(sequence));
    }

    /**
     * Returns the text after the first '@'. Without '@', as when getMailName falls back to the
     * account id, indexOf gives -1 and the whole string is returned.
     */
    public String getDomainName() throws OperationBlockingError {
        String mailName = getMailName();
        return mailName.substring(mailName.indexOf('@')+1);
    }

    /**
     * With several delivery addresses, picks the first that starts with uid + "@", ignoring case.
     * With exactly one, returns it. With none, or no uid match, returns the account id instead.
     */
    public String getMailName() throws OperationBlockingError {
        assertState();

        String mailnames[] = getAttributeArray(ProvisioningImp.A_zimbraMailDeliveryAddress);
        if (mailnames.length > 1) {
            String uid = getAttribute("uid").toLowerCase() + "@";
            for(String mailname : mailnames) {
                if (mailname.toLowerCase().startsWith(uid)) {
                    return mailname;
                }
            }
        } else if (mailnames.length == 1){
            return mailnames[0];
        }

        return getZimbraId();
    }

    public String getZimbraId() {
        return mZimbraId;
    }

    /**
     * The mailbox id saved as mid by synchronize; a state without it raises
     * MissingMidAttributeError.
     */
    public long getMailboxId() throws OperationBlockingError {
        assertState();
        try {
            return mCurrentState.getLong("mid");
        }
        catch (JSONException ignored) {
            throw new MissingMidAttributeError();
        }
    }

    /**
     * Both the metadata and the map are closed even if the first fails. The last failure of each
     * kind is kept, and a RuntimeException is thrown in preference to an OperationBlockingError.
     */
    private void flush() throws OperationBlockingError {
        RuntimeException runtimeException = null;
        OperationBlockingError operationBlockingError = null;
        if (mMetadata != null) {
            try {
                mMetadata.flush();
            }
            catch (RuntimeException e) {
                runtimeException = e;
            }
            catch (OperationBlockingError e) {
                operationBlockingError = e;
            }
        }

        if (mMap != null) {
            try {
                mMap.close();
            }
            catch (RuntimeException e) {
                runtimeException = e;
            }
            catch (OperationBlockingError e) {
                operationBlockingError = e;
            }
        }
        if (Objects.nonNull(runtimeException)) {
            throw runtimeException;
        }

        if (Objects.nonNull(operationBlockingError)) {
            throw operationBlockingError;
        }
    }

    /**
     * The last-logon timestamp is removed so that a login alone does not make synchronize see
     * changed attributes and write a new state.
     */
    private static JSONObject dumpAccountMetadata(Account account) {
        Map<String, Object> attrMap = account.getAttrs(false);
        attrMap.remove(ProvisioningImp.A_zimbraLastLogonTimestamp);

        return new JSONObject(attrMap);
    }

    /**
     * One JSON object per identity with its attributes; synchronize compares the array as a whole,
     * so a change in any identity triggers a new state.
     */
    private static JSONArray dumpAccountIdentities(Account account) throws ZimbraException {
        JSONArray array = new JSONArray();
        for(Identity identity : account.getAllIdentities()) {
            Map<String, Object> attrMap = identity.getAttrs(false);
            array.put(new JSONObject(attrMap));
        }
        return array;
    }

    /**
     * One JSON object per signature, in the order the account returns them.
     */
    private static JSONArray dumpAccountSignatures(Account account)  throws ZimbraException {
        JSONArray array = new JSONArray();
        for(Signature signature : account.getAllSignatures()) {
            Map<String, Object> attrMap = signature.getAttrs(false);
            array.put(new JSONObject(attrMap));
        }
        return array;
    }

    /**
     * One JSON object per datasource, including the stored password and folder id that
     * restoreDataSources reads.
     */
    private static JSONArray dumpAccountDatasources(Account account)  throws ZimbraException {
        JSONArray array = new JSONArray();
        for(DataSource datasource : account.getAllDataSources()) {
            Map<String, Object> attrMap = datasource.getAttrs(false);
            array.put(new JSONObject(attrMap));
        }
        return array;
    }

    /**
     * Only the mailbox is used to dump the config.
     */
    private JSONObject dumpAccountConfig(final ZEScanOperation op, final Account account, final Mailbox mbox){
        final AccountConfig accountConfig = new AccountConfig(mbox);
        return accountConfig.dumpJSON();
    }

    /**
     * Any failure is logged and replaced by an object with an empty relationships array, so a chat
     * problem never stops the account backup.
     */
    private static JSONObject dumpAccountChat(Provisioning provisioning, ZEBackupOperation op, Account account) {
        try {
            return op.getChatBackupHelper().dumpToJson(account, false);
        } catch (final Throwable ex) {
            ZELog.backup.warn("Error in backing up account's chat: " + ex.getMessage());
            return new JSONObject()
                    .put("relationships", new JSONArray());
        }
    }

    /**
     * Writes one entry per distribution list and per address of the account found in its members:
     * each alias, and then the account name. restoreAccountInfo uses these entries to rebuild
     * memberships.
     */
    private static JSONArray dumpAccountGroups(Account account)  throws ZimbraException {
        JSONArray array = new JSONArray();

        List<DistributionList> dlistList = account.getDistributionLists(true, null);
        for(DistributionList distributionList: dlistList) {
            Set<String> members = distributionList.getAllMembersSet();

            for(String alias : account.getMailAlias()) {
                if(members.contains(alias)) {
                    JSONObject obj = new JSONObject();
                    obj.put("address", alias);
                    obj.put("groupName", distributionList.getName());
                    array.put(obj);
                }
            }
            if (members.contains(account.getName())) {
                JSONObject obj = new JSONObject();
                obj.put("address", account.getName());
                obj.put("groupName", distributionList.getName());
                array.put(obj);
            }
        }
        return array;
    }

    /**
     * Date of the oldest stored state, read from the metadata.
     */
    public Date getFirstDate()  throws ZxError, JSONException {
        return getMetadata().getFirstDate();
    }

    /**
     * Date of the newest stored state, read from the metadata.
     */
    public Date getLastDate()  throws ZxError, JSONException {
        return getMetadata().getLastDate();
    }

    /**
     * Reads the external virtual account flag of the loaded state; false when there is no state or
     * attrs cannot be read.
     */
    public boolean isExternalAccount() throws OperationBlockingError {
        if (hasState()) {
            assertState();

            try{
                JSONObject jsonAttrs = mCurrentState.getJSONObject("attrs");

                return jsonAttrs.optBoolean(ProvisioningImp.A_zimbraIsExternalVirtualAccount, false);
            }
            catch (Exception ignored){}
        }
        return false;
    }

    /**
     * Loads the current state, then drops the metadata. Afterwards only the cached state is
     * usable: setDate to another date throws, and flush writes no metadata.
     */
    public void dropUnusedStates() throws OperationBlockingError {
        assertState();
        mMetadata = null;
    }
}
