/*
 * Holds one server-level backup snapshot, a JSON document with the keys "domains", "cos",
 * "distributionsList", "dynamicGroups", "serverConfig" and "localConfig", and restores its
 * provisioning objects into a live system through the Provisioning handle. getBackup picks the
 * newest snapshot under basePath/server that is not later than a given date and wraps it. restore
 * runs the first phase: it creates domains, restores COS that those domains reference, then
 * distribution lists and dynamic groups. restorePostAccount runs a second phase that rewrites
 * stored ids inside domain attributes, COS ACEs, list rights and dynamic-group URLs. Both phases
 * share the operation's ProvisioningBackupMap, which maps backup ids to live ids and is filled by
 * the first phase and read by the second.
 */
package com.jalretia.modules.backup;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.InvalidServerConfigError;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.NonExternalRestoreOfServerConfigNotSupportedError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ReadingServerBakupError;
import com.jalretia.lib.Error.RestoringServerLayoutError;
import com.jalretia.lib.Error.UnableToHandleServerConfigError;
import com.jalretia.lib.Error.UnableToReadBackupDirectoryError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.modules.backup.operations.ZEExternalRestoreOperation;
import com.jalretia.utils.JsonUtils;

import java.io.File;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import org.openzal.zal.Cos;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.Group;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;

import static org.openzal.zal.ProvisioningImp.A_cn;
import static org.openzal.zal.ProvisioningImp.A_zimbraACE;
import static org.openzal.zal.ProvisioningImp.A_zimbraDomainAliasTargetId;
import static org.openzal.zal.ProvisioningImp.A_zimbraDomainCOSMaxAccounts;
import static org.openzal.zal.ProvisioningImp.A_zimbraDomainDefaultCOSId;
import static org.openzal.zal.ProvisioningImp.A_zimbraDomainName;
import static org.openzal.zal.ProvisioningImp.A_zimbraDomainType;
import static org.openzal.zal.ProvisioningImp.A_zimbraGalAccountId;
import static org.openzal.zal.ProvisioningImp.A_zimbraId;
import static org.openzal.zal.ProvisioningImp.A_zimbraMailHostPool;

public class ZEBackupServer
{
    /**
     * Parsed backup document; restoreDomain and restoreCOS remove "config" entries from it in
     * place, so later passes over the same object no longer see them.
     */
    private final JSONObject mObject;
    /**
     * Timestamp parsed from the backup entry's name, not read from the JSON content.
     */
    private final Date mDate;
    private final File mFile;
    private final Provisioning mProvisioning;

    protected ZEBackupServer(JSONObject object, Date date, File file, Provisioning provisioning)
    {
        this(object, date, file, new ArrayList<File>(), provisioning);
    }

    private ZEBackupServer(JSONObject object, Date date, File file, List<File> skippedFiles, Provisioning provisioning)
    {
        mObject = object;
        mDate = date;
        mFile = file;
        mProvisioning = provisioning;
    }

    public Date getDate()
    {
        return mDate;
    }

    public File getFile()
    {
        return mFile;
    }

    public JSONObject getJSON()
    {
        return mObject;
    }

    /**
     * Scans basePath/server for entries named with a seven-character prefix followed by a
     * DATE_FORMAT timestamp and returns the newest one whose timestamp is not after date; a null
     * date selects the newest overall. Returns null when no entry parses or none is old enough. A
     * missing directory or a JSONException while reading the chosen file becomes
     * UnableToReadBackupDirectoryError.
     */
    public static ZEBackupServer getBackup(String basePath, Date date, Provisioning provisioning)
            throws OperationBlockingError
    {
        try
        {
            // A new formatter on each call, so no parsing state is shared between calls.
            DateFormat df = new SimpleDateFormat(DATE_FORMAT);
            String path = basePath + "/server/";
            if (!new File(path).exists())
            {
                throw new UnableToReadBackupDirectoryError();
            }
            // File.list returns null when the path is not a readable directory; that case falls
            // through to the null return below.
            String[] serverList = new File(path).list();
            String backupPath = null;
            Date bestDate = null;

            if (serverList != null)
            {
                // Archives ending in ".tar.gz" are dropped; removal works on a copy so the array
                // being looped over is not changed.
                List<String> fileList = new ArrayList<String>(Arrays.asList(serverList));
                for (String f : serverList)
                {
                    if (f.endsWith(".tar.gz"))
                    {
                        fileList.remove(f);
                    }
                }
                serverList = fileList.toArray(new String[fileList.size()]);

                for (String entry : serverList)
                {
                    Date cdate = null;
                    try
                    {
                        // The first seven characters are cut without checking that they spell
                        // "backup_"; a name shorter than that or with an unparseable remainder
                        // throws and is skipped by the catch. For example
                        // "backup_01_02_23#10_00_00" parses as 1 Feb 2023 10:00:00.
                        cdate = df.parse(entry.substring("backup_".length()));
                    }
                    catch (Exception ex)
                    {
                        continue;
                    }
                    // The bound is inclusive: an entry stamped exactly at date is accepted.
                    if (date == null || !cdate.after(date))
                    {
                        if (bestDate == null)
                        {
                            bestDate = cdate;
                            backupPath = (path + "/" + entry);
                        }
                        else if (cdate.after(bestDate))
                        {
                            bestDate = cdate;
                            backupPath = (path + "/" + entry);
                        }
                    }
                }
            }
            if (bestDate == null)
            {
                return null;
            }
            File file = new File(backupPath);
            JSONObject object = JsonUtils.readJSONObject(file);
            // The snapshot is built with bestDate, the parsed name timestamp, and the file
            // actually read.
            return new ZEBackupServer(object, bestDate, file, new ArrayList<File>(), provisioning);
        }
        catch (JSONException ex)
        {
            OperationBlockingError newEx = new UnableToReadBackupDirectoryError();
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * First restore phase. Domains run before COS because restoreDomain registers, through
     * op.addCOS, the COS ids that restoreCOS then restores; skipping domain provisioning leaves
     * that registration to whatever else filled op. Each step can be skipped through a flag on the
     * operation. ZimbraException and JSONException are wrapped in RestoringServerLayoutError with
     * the original as cause.
     */
    public void restore(boolean restoreServerConfig, List<String> domainList, ZEExternalRestoreOperation op, ConfigDumpRestorer configDumpRestorer) throws OperationBlockingError
    {
        ProvisioningBackupMap extMap = op.getExternalMap();

        // prevent restoring server config if not a external restore
        if (!op.isExternalRestore()) {
            throw new NonExternalRestoreOfServerConfigNotSupportedError(op);
        }

        try
        {
            if (!op.getSkipDomainProvisioning())
            {
                restoreDomain(domainList, extMap, op, configDumpRestorer);
            }

            if (!op.getSkipCos())
            {
                restoreCOS(extMap, op, configDumpRestorer);
            }
            else {
                ZELog.backup.info(op, "Skipping COS creation as requested.");
            }

            // Distribution lists and dynamic groups share one skip flag and are restored together.
            if (!op.getSkipDistributionList())
            {
                restoreDistributionList(domainList, extMap, op);
                restoreGroups(domainList, extMap, op);
            }
            else {
                ZELog.backup.info(op, "Skipping restore of distribution list as requested.");
            }

            // This check comes after the other steps, so when restoreServerConfig is true the
            // domains, COS and lists restored above stay in place and only then the error is
            // raised.
            if( restoreServerConfig ){
                throw new UnableToHandleServerConfigError(op);
            }
        }
        catch (ZimbraException ex)
        {
            RestoringServerLayoutError newEx = new RestoringServerLayoutError(op);
            newEx.initCause(ex);
            throw newEx;
        } catch (JSONException ex)
        {
            RestoringServerLayoutError newEx = new RestoringServerLayoutError(op);
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * Second restore phase: for every domain in both the backup and domainList whose live entry
     * has a different id than the backup, it merges the backup attributes into the live ones and
     * rewrites id-valued attributes through extMap before writing them. It then restores delegated
     * rights of mapped distribution lists, rewrites account ids in COS ACEs and updates ids inside
     * dynamic-group memberURL values. Unresolvable ids increment the operation's error count and
     * add a note, but the loop continues with the next value or domain.
     */
    public void restorePostAccount(boolean restoreServerConfig, List<String> domainList, ZEExternalRestoreOperation op,  ConfigDumpRestorer configDumpRestorer) throws OperationBlockingError
    {
        try
        {
            ProvisioningBackupMap extMap = op.getExternalMap();

            // prevent restoring server config if not a external restore
            if (!op.isExternalRestore()) {
                throw new NonExternalRestoreOfServerConfigNotSupportedError(op);
            }

            // ---------- domain restore (second phase) ----------
            JSONArray domainArray = mObject.getJSONArray("domains");
            for (int n = 0; n < domainArray.length(); n++)
            {
                JSONObject domain = domainArray.getJSONObject(n);
                String currentDomainName = domain.getString(A_zimbraDomainName);
                String currentDomainId = domain.getString(A_zimbraId);


                // The skip flag is tested inside the loop, so with skipping on every domain is
                // passed over but the list, COS and group steps below still run.
                if (op.getSkipDomainProvisioning() || !isToBeRestored(domainList, currentDomainName))
                {
                    continue;
                }
                Domain domainObj = mProvisioning.getDomainByName(currentDomainName);

                // Handles single local migration, in which case we must not modify anything in LDAP.
                if (domainObj.getId().equals(currentDomainId))
                {
                    ZELog.backup.info(op, "Domain attributes restore, second phase, domain " + currentDomainName + " is local: skipped");
                    continue;
                }

                {
                    // Drops the per-domain config, which the first phase restores through the
                    // ConfigDumpRestorer, so it is not merged as an attribute.
                    if (domain.has("config"))
                    {
                        domain.remove("config");
                    }

                    // restoring attributes
                    {
                        // Live attributes are the base; makeAttrMap merges the backup's JSON
                        // values into them, with A_zimbraId in its whitelist.
                        Map<String, Object> attrMap = domainObj.getAttrs(false);

                        List<String> whitelist = new ArrayList<String>();
                        whitelist.add(A_zimbraId);
                        Map<String, Object> mergedAttrMap = JsonUtils.makeAttrMap(attrMap, domain, whitelist);

                        // GAL account id: a mapped id is resolved, an unmapped id that still
                        // exists live is kept, and an unmapped missing id is dropped; the error is
                        // only counted when system accounts are not being skipped. A non-string
                        // value, such as several ids, is always dropped with an error.
                        String galAccountId = null;
                        if (mergedAttrMap.containsKey(A_zimbraGalAccountId))
                        {
                            Object galAccountObj = mergedAttrMap.get(A_zimbraGalAccountId);

                            if (galAccountObj instanceof String)
                            {
                                galAccountId = (String) galAccountObj;
                                if (!extMap.has(galAccountId))
                                {
                                    if (mProvisioning.getAccountById(galAccountId) == null)
                                    {

                                        galAccountId = null;
                                        if (!op.getSkipSystemAccount())
                                        {
                                            op.incErrorCount();
                                            ZELog.backup.err(op, "domain " + currentDomainName + ": cannot resolve GAL Account Id: disabled");
                                            op.addNote("domain " + currentDomainName + ": cannot resolve GAL Account Id: disabled");
                                        }
                                        mergedAttrMap.remove(A_zimbraGalAccountId);
                                    }
                                }
                                else
                                {
                                    galAccountId = extMap.resolve(galAccountId);
                                }
                            }
                            else
                            {
                                op.incErrorCount();
                                galAccountId = null;
                                ZELog.backup.err(op, "domain " + currentDomainName + ": cannot resolve multiple GAL Account Id: disabled");
                                op.addNote("domain " + currentDomainName + ": cannot resolve multiple GAL Account Id: disabled");
                                mergedAttrMap.remove(A_zimbraGalAccountId);
                            }
                        }

                        // Default COS: a missing value or "default" becomes the fixed id used
                        // throughout this class. A different id is resolved through extMap, kept
                        // if it exists live, or replaced by the fixed id with an error. The fixed
                        // id itself is resolved if the first phase mapped it, kept if it exists
                        // live, or else removed from the attributes.
                        String defCOSId = (String) mergedAttrMap.get(A_zimbraDomainDefaultCOSId);
                        if (defCOSId == null || defCOSId.equals("default"))
                        {
                            defCOSId = "e00428a1-0c00-11d9-836a-000d93afea2a";
                        }
                        if (!defCOSId.equals("e00428a1-0c00-11d9-836a-000d93afea2a"))
                        {
                            if (!extMap.has(defCOSId))
                            {
                                if (mProvisioning.getCosById(defCOSId) == null)
                                {
                                    op.incErrorCount();
                                    defCOSId = "e00428a1-0c00-11d9-836a-000d93afea2a";
                                    ZELog.backup.err(op, "domain " + currentDomainName + ": cannot resolve COS Id: using default");
                                    op.addNote("domain " + currentDomainName + ": cannot resolve COS Id: using default");
                                }
                            }
                            else
                            {
                                defCOSId = extMap.resolve(defCOSId);
                            }
                        }
                        else
                        {
                            if (!extMap.has(defCOSId))
                            {
                                if (mProvisioning.getCosById(defCOSId) == null)
                                {
                                    op.incErrorCount();
                                    ZELog.backup.err(op, "domain " + currentDomainName + ": cannot find COS Id(deleted?): using default");
                                    op.addNote("domain " + currentDomainName + ": cannot find COS Id(deleted?): using default");
                                    defCOSId = null;

                                }
                            }
                            else
                            {
                                defCOSId = extMap.resolve(defCOSId);
                            }
                        }

                        // A null result removes the attribute so the stale value from the merge is
                        // not written.
                        if (defCOSId != null)
                        {
                            mergedAttrMap.put(A_zimbraDomainDefaultCOSId, defCOSId);
                        }
                        else
                        {
                            mergedAttrMap.remove(A_zimbraDomainDefaultCOSId);
                        }

                        // Alias target: resolved through extMap, else kept if a live domain has
                        // that name or id; if neither, continue skips the remaining steps and the
                        // modify for this domain, so none of its attributes are restored.
                        String domainAliasTargetId = null;
                        if (mergedAttrMap.containsKey(A_zimbraDomainAliasTargetId))
                        {
                            String oldId = (String) mergedAttrMap.get(A_zimbraDomainAliasTargetId);
                            if (extMap.has(oldId))
                            {
                                domainAliasTargetId = extMap.resolve(oldId);
                            }
                            else
                            {
                                if (ZEUtils.getDomainByNameOrId(mProvisioning, oldId) == null)
                                {
                                    op.incErrorCount();
                                    ZELog.backup.err(op, "domain " + currentDomainName + ": cannot resolve Target Alias Id: attributes won't be restored");
                                    op.addNote("domain " + currentDomainName + ": cannot resolve Target Alias Id: attributes won't be restored");

                                    continue;
                                }
                                domainAliasTargetId = oldId;
                            }
                        }
                        // Each value has the form "cosId:count"; for example "oldCos:10" with
                        // oldCos mapped to newCos becomes "newCos:10". An unresolvable id leaves
                        // the value unchanged with an error, empty values are copied as they are,
                        // and any id that passes the check goes through extMap.resolve.
                        if (mergedAttrMap.containsKey(A_zimbraDomainCOSMaxAccounts))
                        {
                            String[] domainCOSMaxAccounts = getArray(mergedAttrMap, A_zimbraDomainCOSMaxAccounts);
                            String[] newDomainCOSMaxAccounts = new String[domainCOSMaxAccounts.length];

                            for (int z = 0; z < domainCOSMaxAccounts.length; z++)
                            {
                                String maxaccounts = domainCOSMaxAccounts[z];
                                newDomainCOSMaxAccounts[z] = maxaccounts;
                                if (maxaccounts.length() > 0)
                                {
                                    String[] fields = maxaccounts.split(":");
                                    String oldId = fields[0];

                                    if (!extMap.has(oldId) && ZEUtils.getCosByNameOrId(mProvisioning, oldId) == null)
                                    {
                                        op.incErrorCount();
                                        ZELog.backup.err(op, "domain " + currentDomainName + ": cannot resolve COS Id: domain admin privileges may be broken");
                                        op.addNote("domain " + currentDomainName + ": cannot resolve COS Id: domain admin privileges may be broken");
                                    }
                                    else
                                    {
                                        String newId = extMap.resolve(oldId);
                                        newDomainCOSMaxAccounts[z] = newId + ":" + fields[1];
                                    }
                                }
                            }
                            if (newDomainCOSMaxAccounts.length > 0)
                            {
                                mergedAttrMap.put(A_zimbraDomainCOSMaxAccounts, newDomainCOSMaxAccounts);
                            }
                        }
                        // Each ACE value is split on spaces, the first field is the id and is
                        // rewritten through extMap; only the first three fields are kept in the
                        // rewritten value. An id neither mapped nor found live leaves the value
                        // unchanged and is reported.
                        if (mergedAttrMap.containsKey(A_zimbraACE))
                        {
                            String[] oldlist = getArray(mergedAttrMap, A_zimbraACE);
                            String[] newlist = new String[oldlist.length];
                            for (int z = 0; z < oldlist.length; z++)
                            {
                                String oldvalue = oldlist[z];
                                newlist[z] = oldvalue;
                                String[] fields = oldvalue.split(" ");
                                String oldId = fields[0];

                                if (!extMap.has(oldId) && ZEUtils.getAccountByNameOrId(mProvisioning, oldId) == null)
                                {
                                    op.incErrorCount();
                                    String error = String.format(
                                            "domain %s: cannot resolve Account Id %s: user admin privileges may be broken",
                                            currentDomainName, oldId
                                    );
                                    ZELog.backup.err(op, error);
                                    op.addNote(error);
                                }
                                else
                                {
                                    String newId = extMap.resolve(oldId);
                                    newlist[z] = newId + " " + fields[1] + " " + fields[2];
                                }
                            }
                            if (newlist.length > 0)
                            {
                                mergedAttrMap.put(A_zimbraACE, newlist);
                            }
                        }
                        // Resolved GAL and alias ids are put back last so they replace whatever
                        // the merge left in the map.
                        if (galAccountId != null)
                        {
                            mergedAttrMap.put(A_zimbraGalAccountId, galAccountId);
                        }
                        if (domainAliasTargetId != null)
                        {
                            mergedAttrMap.put(A_zimbraDomainAliasTargetId, domainAliasTargetId);
                        }

                        // Attributes the operation deems invalid are stripped before the write.
                        op.removeInvalidLdapAttributes(mergedAttrMap);

                        // One modify for all attributes; if LDAP rejects it with a
                        // ZimbraException, each attribute is retried alone so one bad value does
                        // not block the rest. Any other exception only records an error for this
                        // domain.
                        try
                        {
                            domainObj.modify(mergedAttrMap);
                        }
                        catch (ZimbraException sex)
                        {
                            ZELog.backup.warn(
                                    "One or more attributes of the domain cannot be restored. We'll try to set one attribute at a time...");
                            restoreDomainAttrOneAtTime(domainObj, mergedAttrMap);
                        }
                        catch (Exception ex)
                        {
                            op.incErrorCount();
                            ZELog.backup.err(op, "Unable to restore attributes of domain " + currentDomainName);
                            ZELog.backup.err(op, ZEUtils.exceptionToString(ex));
                            op.addNote("Unable to restore attributes of domain " + currentDomainName);
                        }
                    }
                }
            }


            // ---------- distributions list restore ---------
            // distribution list to restore the delegated rights

            JSONArray distributionJsArray = mObject.getJSONArray("distributionsList");
            // Only lists whose backup id is in extMap, that is lists restored by the first phase,
            // get their delegated rights restored; failures are logged as warnings and not counted
            // as errors.
            for (JSONObject ds : distributionJsArray.toArray(new JSONObject[distributionJsArray.size()]))
            {
                String newDistributionListId = ds.getString(A_zimbraId);
                if (extMap.has(newDistributionListId))
                {
                    newDistributionListId = extMap.resolve(newDistributionListId);
                    DistributionList distributionList = mProvisioning.getDistributionListById(newDistributionListId);
                    RestoreDLDelegatedRights restoreDLDelegatedRights = new RestoreDLDelegatedRights(mProvisioning, op);
                    try
                    {
                        restoreDLDelegatedRights.restoreDistributionListRights(distributionList, ds);
                        restoreDLDelegatedRights.setZimbraPrefAllowAddressForDelegatedSender(distributionList, ds);
                    }
                    catch (Exception e)
                    {
                        ZELog.backup.warn(op, String.format("Unable to restore delegated rights for distribution list id %s", newDistributionListId));
                    }
                }
                else
                {
                    ZELog.backup.warn(op, String.format("Unable to retrieve new distribution list ID from map: %s id not found.", newDistributionListId));
                }

            }

            // cos

            if (!op.getSkipCos())
            {
                // The post-account COS pass only rewrites account ids in COS ACEs, now that
                // account ids are mapped.
                restoreCOS(extMap, op, true, configDumpRestorer);
            }

            //update dlist uuid dynamic distribution list

            JSONArray groupJsArray = mObject.getJSONArray("dynamicGroups");
            // Dynamic groups store member queries whose values embed ids; each id found by
            // ATTRIBUTE_UUID_MATCH in memberURL is replaced with its mapped id.
            for (JSONObject groupObject : groupJsArray.toArray(new JSONObject[groupJsArray.size()]))
            {
                String groupId = groupObject.getString(A_zimbraId);
                if (!op.getExternalMap().has(groupId))
                {
                    ZELog.backup.warn(op, "Unable to update uuids used in dynamic distribution list for ZimbraID: " + groupId);
                }
                else
                {
                    String newGroupId = op.getExternalMap().resolve(groupId);
                    try
                    {
                        Group group  = mProvisioning.assertGroupById(newGroupId);
                        String memberURL = group.getAttr("memberURL", "");
                        Pattern pattern = Pattern.compile(ATTRIBUTE_UUID_MATCH);
                        Matcher matcher = pattern.matcher(memberURL);
                        Map<String,String> replace = new HashMap<String, String>();
                        boolean warning = false;
                        // Every matched id is checked; mapped ids are still replaced even when
                        // some other id is unmapped, which only triggers the warning below.
                        while (matcher.find())
                        {
                            if (!extMap.has(matcher.group(1)))
                            {
                                warning = true;
                            }
                            else
                            {
                                replace.put(matcher.group(1),extMap.resolve(matcher.group(1)));
                            }
                        }
                        if (!replace.isEmpty())
                        {
                            // replaceAll replaces every occurrence of the old id in the URL,
                            // treating the old id as a regular expression.
                            for (String oldZimbraId : replace.keySet())
                            {
                                memberURL = memberURL.replaceAll(oldZimbraId, replace.get(oldZimbraId));
                            }
                            Map<String, Object> newAttrs = new HashMap<String, Object>();
                            newAttrs.put("memberURL", memberURL);
                            // The group is written only when at least one id was remapped.
                            mProvisioning.modifyAttrs(group, newAttrs);
                        }
                        if (warning)
                        {
                            ZELog.backup.warn(op, "Unable to update uuids used in dynamic distribution list for ZimbraID: " + newGroupId);
                        }
                    }
                    catch (Exception e)
                    {
                        ZELog.backup.warn(op, "Unable to update uuids used in dynamic distribution list for ZimbraID: " + newGroupId);
                    }
                }
            }
        }
        catch (ZimbraException ex)
        {
            RestoringServerLayoutError newEx = new RestoringServerLayoutError(op);
            newEx.initCause(ex);
            throw newEx;
        } catch (JSONException ex)
        {
            RestoringServerLayoutError newEx = new RestoringServerLayoutError(op);
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * Normalises a single- or multi-valued attribute to an array: a String becomes a one-element
     * array, a missing key an empty array, and any other value is cast to String[].
     */
    private String[] getArray(Map<String, Object> map, String key)
    {
        if (map.containsKey(key))
        {
            Object obj = map.get(key);
            if (obj instanceof String)
            {
                return new String[]{(String)obj};
            }
            else
            {
                return (String[]) obj;
            }
        }
        return new String[0];
    }

    /**
     * For each selected backup domain: creates it by name if missing (with no attributes, then the
     * backup's domain type), or, when the live domain has the backup's id, maps the id to itself
     * and skips it. It registers the domain's default COS and the COS ids named in its COS
     * max-account values with the operation, restores the domain config, and maps the backup
     * domain id to the live id. Attributes of existing domains are left to the second phase.
     */
    private void restoreDomain(List<String> domainList, ProvisioningBackupMap extMap, ZEExternalRestoreOperation op, ConfigDumpRestorer configDumpRestorer) throws ZimbraException, JSONException, OperationBlockingError
    {
        JSONArray domainArray = mObject.getJSONArray("domains");
        for (int n = 0; n < domainArray.length(); n++)
        {
            JSONObject domain = domainArray.getJSONObject(n);
            String currentDomainName = domain.getString(A_zimbraDomainName);
            String currentDomainId = domain.getString(A_zimbraId);
            String domainType = domain.getString(A_zimbraDomainType);

            if (isToBeRestored(domainList, currentDomainName))
            {
                Domain domainObj = mProvisioning.getDomainByName(currentDomainName);
                if (domainObj == null)
                {
                    domainObj = mProvisioning.createDomain(currentDomainName, new HashMap<String, Object>());
                    domainObj.setDomainTypeAsString(domainType);
                }
                else
                {
                    // Handles single local migration, in which case we must not modify anything in LDAP.
                    if (domainObj.getId().equals(currentDomainId))
                    {
                        if (!extMap.has(currentDomainId))
                        {
                            // Even a skipped local domain gets an identity mapping so later id
                            // lookups through extMap succeed.
                            extMap.add(currentDomainId, domainObj.getId());
                        }
                        ZELog.backup.info(op, "Domain attributes restore, domain " + currentDomainName + " is local: skipped");
                        continue;
                    }
                }

                // check if for the target domain a cos is defined
                if (domain.optString(A_zimbraDomainDefaultCOSId, null) != null)
                {
                    String tmpCosId = domain.getString(A_zimbraDomainDefaultCOSId);
                    // "default" is translated to the fixed id so restoreCOS and the second phase
                    // see the same value.
                    if (tmpCosId.equals("default"))
                    {
                        tmpCosId = "e00428a1-0c00-11d9-836a-000d93afea2a";
                    }
                    op.addCOS(tmpCosId);
                    op.addDomainWithCos(currentDomainName);
                }

                // collect the COS referenced by the domain admin limits of this domain
                JSONArray cosmaxaccounts = domain.castToJSONArray(A_zimbraDomainCOSMaxAccounts);
                for (int z = 0; z < cosmaxaccounts.length(); z++)
                {
                    String whole = cosmaxaccounts.getString(z);
                    op.addCOS(whole.split(":")[0]);
                }

                if (domain.has("config"))
                {
                    JSONObject domainConfig = domain.getJSONObject("config");
                    domain.remove("config");

                    // The config is applied with the live domain id, which differs from the backup
                    // id when the domain was just created or already existed under another id.
                    configDumpRestorer.restoreConfig(domainConfig, domainObj.getId(), ConfigType.domain);
                }
                // Existing mappings are not overwritten, so the first id recorded for a backup
                // domain wins.
                if (!extMap.has(currentDomainId))
                {
                    extMap.add(currentDomainId, domainObj.getId());
                }
            }
        }
    }

    private void restoreCOS(ProvisioningBackupMap extMap, ZEExternalRestoreOperation op, ConfigDumpRestorer configDumpRestorer) throws OperationBlockingError, JSONException, ZimbraException
    {
        restoreCOS(extMap, op, false, configDumpRestorer);
    }

    /**
     * Restores the COS in the backup that the operation registered, creating each under the name
     * "<cn>_restored_<ldap master host>", for example cn basic and host ldap1 give
     * basic_restored_ldap1. The entry with the fixed id "f27456a8-…" instead uses the live COS
     * with that id, under the log name defaultExternal. With postAccount false it maps ids,
     * restores config and attributes; with postAccount true it only rewrites account ids in the
     * COS ACEs.
     */
    private void restoreCOS(ProvisioningBackupMap extMap, ZEExternalRestoreOperation op, boolean postAccount, ConfigDumpRestorer configDumpRestorer) throws ZimbraException, OperationBlockingError, JSONException
    {
        JSONArray cosArray = mObject.getJSONArray("cos");

        for (int n = 0; n < cosArray.length(); n++)
        {
            JSONObject cosObj = cosArray.getJSONObject(n);

            String oldZimbraId = cosObj.getString(A_zimbraId);
            Cos cos = null;
            String cosname;

            // short-circuit restore of pre-existent default external cos
            if (!oldZimbraId.equals("f27456a8-0c00-11d9-280a-286d93afea2g"))
            {
                // A COS that is already in the id map is skipped in the first phase; the
                // post-account phase still handles it. Only the fixed id above bypasses this check.
                if (extMap.has(oldZimbraId) && !postAccount)
                {
                    continue;
                }

                // COS not registered by restoreDomain through op.addCOS are not restored at all.
                if (op.hasCOS(oldZimbraId))
                {
                    String oldCosName = cosObj.getString(A_cn);
                    // getLdapMasterName throws InvalidServerConfigError when localConfig lacks a
                    // usable URL, which aborts the whole restore.
                    cosname = oldCosName + "_restored_" + getLdapMasterName();
                    try
                    {
                        // A NoSuchItemException is treated like a null result: the COS is created
                        // below.
                        cos = mProvisioning.getCosByName(cosname);
                    }
                    catch (NoSuchItemException e)
                    {
                        // Cos doesn't exist
                    }
                    if (cos == null)
                    {
                        cos = mProvisioning.createCos(cosname, new HashMap<String, Object>());
                    }
                    else // careful about name duplicates
                    {
                        // A COS with the restored name but a different id is reused and its
                        // attributes overwritten below; only one with the backup's own id is left
                        // untouched.
                        if (cos.getId().equals(oldZimbraId))
                        {
                            // cos is local and already exists, we don't touch it
                            if (!extMap.has(oldZimbraId))
                            {
                                extMap.add(oldZimbraId, cos.getId());
                            }
                            ZELog.backup.info(op, "COS attributes restore, cos " + oldCosName + " is local: skipped");
                            continue;
                        }
                    }
                }
                else
                {
                    continue;
                }
            }
            else
            {
                cos = mProvisioning.getCosById("f27456a8-0c00-11d9-280a-286d93afea2g");
                cosname = "defaultExternal";
            }

            if (!postAccount)
            {
                ZELog.backup.info(op, "Restoring COS " + cosname + "");

                // Maps the backup id to the restored COS so domain default-COS and max-account
                // values can be resolved in the second phase.
                if (!extMap.has(oldZimbraId))
                {
                    extMap.add(oldZimbraId, cos.getId());
                }

                if (cosObj.has("config"))
                {
                    JSONObject cosConfig = cosObj.getJSONObject("config");
                    configDumpRestorer.restoreConfig(cosConfig, cos.getId(), ConfigType.cos);
                    cosObj.remove("config");
                }


                // restoring attributes
                {
                    // Backup values are merged over the live COS attributes; zimbraMailHostPool is
                    // then dropped from the result, so this restore never writes it.
                    Map<String, Object> attrMap = cos.getAttrs(false);

                    List<String> whitelist = new ArrayList<String>();
                    whitelist.add(A_zimbraId);
                    whitelist.add(A_zimbraMailHostPool);
                    whitelist.add(A_cn);
                    Map<String, Object> mergedAttrMap = JsonUtils.makeAttrMap(attrMap, cosObj, whitelist);
                    {
                        mergedAttrMap.remove(A_zimbraMailHostPool);
                    }

                    op.removeInvalidLdapAttributes(mergedAttrMap);

                    // Same fallback as for domains: a rejected bulk write is retried attribute by
                    // attribute, other failures are counted and noted.
                    try
                    {
                        cos.modify(mergedAttrMap);
                    }
                    catch (ZimbraException aex)
                    {
                        ZELog.backup.warn("One or more attributes of the COS cannot be restored. We'll try to set one attribute at a time...");
                        restoreAttrOneAtTime(cos, mergedAttrMap);
                    }
                    catch (Exception ex)
                    {
                        op.incErrorCount();
                        ZELog.backup.err(op, "Unable to restore attributes of cos " + cosname);
                        ZELog.backup.err(op, ZEUtils.exceptionToString(ex));
                        op.addNote("Unable to restore attributes of cos " + cosname);
                    }
                }
            }
            else
            {
                // Remap the account ids in the COS ACEs only when there are entries to rewrite
                if (cos.getACE().size() > 0)
                {
                    Collection<String> oldlist = cos.getACE();
                    List<String> newlist = new ArrayList<String>(oldlist.size());
                    for (String oldvalue : oldlist)
                    {
                        if (oldvalue.length() > 0)
                        {
                            String[] fields = oldvalue.split(" ");
                            String oldId = fields[0];
                            if (extMap.has(oldId))
                            {
                                String newId = extMap.resolve(oldId);
                                newlist.add(newId + " " + fields[1] + " " + fields[2]);
                            }
                            else
                            {
                                newlist.add(oldvalue);
                                op.incErrorCount();
                                String error = String.format(
                                        "cos %s: cannot resolve Account Id %s: user admin privileges may be broken",
                                        cosname, oldId
                                );
                                ZELog.backup.err(op, error);
                                op.addNote(error);
                            }
                        }
                    }
                    if (newlist.size() > 0)
                    {
                        cos.setACE(newlist);
                    }
                }
            }

        }
    }

    private void restoreDistributionList(List<String> domainsToRestore, ProvisioningBackupMap restoredItemIds, ZEExternalRestoreOperation op) throws ZimbraException, OperationBlockingError, JSONException
    {
        JSONArray distributionListJson = mObject.getJSONArray("distributionsList");
        // Distribution lists use the RestoreDistributionList subtype of RestoreGroup with the same
        // restoreGroups entry point as dynamic groups.
        RestoreGroup restoreGroup = new RestoreDistributionList(mProvisioning, distributionListJson);
        restoreGroup.restoreGroups(domainsToRestore, restoredItemIds, op);
    }


    /**
     * Writes each non-null attribute with its own modify so a rejected value only loses that
     * attribute; failures are logged as warnings and not counted as errors. An empty map returns
     * at once.
     */
    private void restoreAttrOneAtTime(Cos cos, Map<String, Object> attrs)
    {
        if (attrs.isEmpty())
        {
            return;
        }

        for (String key : attrs.keySet())
        {
            Object value = attrs.get(key);
            if (value != null)
            {
                Map<String, Object> singleAttr = new HashMap<String, Object>();
                singleAttr.put(key, value);
                try
                {
                    cos.modify(singleAttr);
                }
                catch (Exception ex)
                {
                    ZELog.backup.warn("Can't restore " + key + " attribute. Skipping...");
                }
            }
        }
    }

    /**
     * Domain counterpart of restoreAttrOneAtTime, with the same per-attribute writes and
     * warning-only failures.
     */
    private void restoreDomainAttrOneAtTime(Domain domain, Map<String, Object> attrs)
    {
        if (attrs.isEmpty())
        {
            return;
        }

        for (String key : attrs.keySet())
        {
            Object value = attrs.get(key);
            if (value != null)
            {
                Map<String, Object> singleAttr = new HashMap<String, Object>();
                singleAttr.put(key, value);
                try
                {
                    domain.modify(singleAttr);
                }
                catch (Exception ex)
                {
                    ZELog.backup.warn("[Domain] Can't restore " + key + " attribute. Skipping...");
                }
            }
        }
    }

    /**
     * Returns the domain names in the order they appear in the backup; a malformed entry or
     * missing key becomes ReadingServerBakupError.
     */
    public String[] domainList() throws ZxError
    {
        try
        {
            JSONArray domainArray = mObject.getJSONArray("domains");
            String[] domainNameArray = new String[domainArray.length()];
            for (int n = 0; n < domainArray.length(); n++)
            {
                JSONObject domain = domainArray.getJSONObject(n);
                String currentDomainName = domain.getString(A_zimbraDomainName);
                domainNameArray[n] = currentDomainName;
            }

            return domainNameArray;
        }
        catch (JSONException ex)
        {
            ZxError newEx = new ReadingServerBakupError();
            newEx.initCause(ex);
            throw newEx;
        }
    }

    /**
     * Returns the zimbraId of the first JSON object in serverConfig whose zimbraServiceEnabled
     * names ldap, ignoring case. If none does, it falls back to the first entry and logs an error
     * rather than failing. JSON errors and a null first entry become InvalidServerConfigError.
     */
    public String getInfrastructureId() throws OperationBlockingError
    {
        try
        {
            final JSONArray serverConfigList = mObject.getJSONArray("serverConfig");
            final Optional<Container> optConfig =
                    serverConfigList.stream()
                                    .map(config -> {
                                        if (JSONObject.class.isAssignableFrom(config.getClass())){
                                            final Container container = ZEUtils.buildContainer((JSONObject) config);
                                            // zimbraServiceEnabled is first read as a list; the
                                            // getOrElse fallback reads it as a single string and
                                            // compares it whole.
                                            return Try.<Optional<Container>>of(() -> {
                                                final boolean ldap = StreamSupport.stream(container.getListString("zimbraServiceEnabled").spliterator(), false)
                                                        .anyMatch(service -> service.equalsIgnoreCase("ldap"));
                                                return ldap ? Optional.of(container) : Optional.empty();
                                            }).getOrElse(() -> {
                                                // zimbraServiceEnabled may also be stored as a single string
                                                String zimbraServiceEnabled = container.getString("zimbraServiceEnabled");
                                                return "ldap".equalsIgnoreCase(zimbraServiceEnabled)
                                                        ? Optional.of(container)
                                                        : Optional.empty();
                                            });
                                        }
                                        // Entries that are not JSON objects never qualify.
                                        return Optional.<Container>empty();
                                    })
                                    .filter(Optional::isPresent)
                                    .map(Optional::get)
                                    .findFirst();


            if (optConfig.isPresent()){
                final String zimbraId = optConfig.get().getString("zimbraId");
                ZELog.backup.info( String.format("Using for MapFile the serverId %s from hostname %s.", zimbraId, optConfig.get().getString("zimbraServiceHostname")));
                return zimbraId;
            }

            // Reached only when no entry runs ldap.
            final JSONObject firstConfig = serverConfigList.getJSONObject(0);
            if ( ! Objects.nonNull(firstConfig) ) {
                throw new KeyNotFoundError("zimbraId");
            }
            final String zimbraId = firstConfig.getString("zimbraId");
            ZELog.backup.err(String.format("None of the server on serverConfigList (size: %d) has LDAP. Has been selected the first one, %s", serverConfigList.length(), zimbraId));
            return zimbraId;
        }
        catch (JSONException | KeyNotFoundError ex)
        {
            OperationBlockingError newEx = new InvalidServerConfigError();
            newEx.initCause(ex);
            throw newEx;
        }

    }

    /**
     * ldap_master_url may hold several URLs separated by spaces; sorting them lexicographically
     * makes the result independent of their listed order, and the host of the smallest URL is
     * returned. getHost returns null when that URL has no host part. Any failure, such as a
     * missing key or an invalid URI, becomes InvalidServerConfigError.
     */
    public String getLdapMasterName() throws OperationBlockingError
    {
        try
        {
            String ldapMasterUrlString = mObject.getJSONObject("localConfig").getString("ldap_master_url");
            List<String> ldapMasterUrls = Arrays.asList(ldapMasterUrlString.split(" "));
            // Ensure that it always returns the same url.
            Collections.sort(ldapMasterUrls);
            URI uri = new URI(ldapMasterUrls.get(0));
            return uri.getHost();
        }
        catch (Exception ex)
        {
            OperationBlockingError newEx = new InvalidServerConfigError();
            newEx.initCause(ex);
            throw newEx;
        }
    }


    /**
     * Returns null for an empty list; otherwise a header line, then each absolute path indented by
     * seven spaces on its own line, ending with a newline. Two files /a and /b give the header, "
     * /a", "       /b" and a final newline.
     */
    public static String getSkippedFilesString(List<File> skippedFiles)
    {
        int size = skippedFiles.size();
        if (size == 0)
        {
            return null;
        }
        String str = " Couldn't backup the following files:\n";
        int last = Math.min(size, size);
        for (int i = 0; i < last; i++)
        {
            str += "       " + skippedFiles.get(i).getAbsolutePath();
            if (i < last - 1)
            {
                str += "\n";
            }
        }

        if (last < size)
        {
            str += "\n...";
        }
        str += "\n";
        return str;
    }

    /**
     * Restores the backup's dynamic groups, restricted to domainsToRestore, recording their ids in
     * restoredItemIds for the second phase.
     */
    public void restoreGroups(List<String> domainsToRestore, ProvisioningBackupMap restoredItemIds, ZEExternalRestoreOperation op) throws JSONException
    {
        JSONArray groupsJSONArray = mObject.getJSONArray("dynamicGroups");
        RestoreGroup restoreGroup = new RestoreGroup(mProvisioning, groupsJSONArray);
        restoreGroup.restoreGroups(domainsToRestore, restoredItemIds, op);
    }


    /**
     * A null list selects every domain; otherwise the name must match exactly.
     */
    private static boolean isToBeRestored(List<String> domainList, String groupDomain)
    {
        return (domainList == null || domainList.contains(groupDomain));
    }

    /**
     * Parses names such as "01_02_23#10_00_00" as day, month, two-digit year, hour, minutes and
     * seconds.
     */
    private static final String DATE_FORMAT = "dd_MM_yy#HH_mm_ss";
    /**
     * Matches "name=" followed by a 36-character id in 8-4-4-4-12 groups; group 1 captures the id
     * only, so the attribute name in front is left intact on replacement.
     */
    public final static String ATTRIBUTE_UUID_MATCH = "[A-Za-z0-9]+=([A-Za-z0-9]{8}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{12})";
    public final static String ZIMBRA_SERVICE_ENABLED = "zimbraServiceEnabled";

}
