/*
 * Answers a request for the backup records of one account and renders them as JSON. handle picks
 * the backup directory and blob volume, from the request or from the server config. It builds a
 * BackupAccountFinder, which turns the date parameter into a Filter once in its constructor, then
 * calls find and getInfo. find locates backups by Zimbra id or by name. getInfo builds an
 * AccountInfo for each backup and asks it for JSON, letting the filter decide which backup dates
 * are reported. An unreadable path, an unparseable date or no matching backup each yield a
 * distinct error.
 */
package com.jalretia.modules.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidDateError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.PathDoesNotExistsOrIsNotADirectoryError;
import com.jalretia.lib.Error.UnableToFindBackupFolderForAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.backup.ZEBAccount;
import com.jalretia.modules.backup.ZEBackupMetadata;
import com.jalretia.modules.backup.ZEBackupResourceManager;
import com.jalretia.modules.backup.ZEBackupStats;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.FileBlobStoreDescriptor;
import com.jalretia.utils.FSProvider;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetAccountInfoHandler extends ZEPAPIHandler
{
    private final Provisioning mProvisioning;
    private final ZEBackupResourceManager mResourceManager;
    private final FSProvider mFsProvider;
    private final ServerConfig mServerConfig;
    private final FSFactory mFsFactory;

    @Inject
    public GetAccountInfoHandler(
        Provisioning provisioning,
        ZEBackupResourceManager resourceManager,
        FSProvider fsProvider,
        ConfigProvider configProvider,
        FSFactory fsFactory)
    {
        mProvisioning = provisioning;
        mResourceManager = resourceManager;
        mFsProvider = fsProvider;
        // The server config is read once here, so later config changes are not seen by this
        // handler instance.
        mServerConfig = configProvider.getServerConfig();
        mFsFactory = fsFactory;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
    {
        ZEPAPIResponse resp = new ZEPAPIResponse();

        String accountQuery = context.getParameter("account");
        // The default "most recent" maps to DateType.LAST in BackupAccountFinder, so only the
        // newest state is reported.
        String date = context.getParameter("date", "most recent");
        Boolean printBackupStats = context.getBoolean("backupstats", false);
        String backupPath = context.getParameter("backup_path", "");
        ZxVFS backupBlobsVFS;

        // With no backup_path the local server's configured path and blob volume are used;
        // otherwise the blobs are expected under an "items" child of the given path.
        if (backupPath.isEmpty())
        {
            backupPath = mServerConfig.getBackupPath(mProvisioning.getLocalServer());
            backupBlobsVFS = mServerConfig.getBackupBlobsVolume(mProvisioning.getLocalServer());
        }
        else
        {
            backupBlobsVFS = mFsFactory.build(FileBlobStoreDescriptor
                .build(new AbsolutePath(backupPath).addChild("items")).getContainer());
        }

        File backupDir = new File(backupPath);
        // Checked before the finder is built, so a bad path is reported as a path error rather
        // than as a missing account.
        if (!backupDir.exists() || !backupDir.isDirectory() || !backupDir.canRead())
        {
            return encodeError(new PathDoesNotExistsOrIsNotADirectoryError(backupPath));
        }

        JSONObject response = new JSONObject();

        BackupAccountFinder accountFinder;
        List<ZEBAccount> accounts;

        try
        {
            // The constructor throws ParseException when the date is neither a keyword nor in an
            // accepted format, e.g. "yesterday", which becomes InvalidDateError below.
            accountFinder = new BackupAccountFinder(
                accountQuery,
                date,
                printBackupStats,
                backupPath,
                backupBlobsVFS,
                mResourceManager,
                mProvisioning,
                mFsProvider
            );
            accounts = accountFinder.find();
        }
        catch(ParseException pe)
        {
            return encodeError(new InvalidDateError(date));
        }

        // Both null and an empty list mean no backup folder was found for the query.
        if(accounts == null || accounts.isEmpty())
        {
            return encodeError(new UnableToFindBackupFolderForAccountError(accountQuery));
        }

        // getInfo throws UnableToFindBackupFolderForAccountError itself when every account renders
        // empty; that error propagates out of handle instead of being encoded here.
        response.put("account", accountFinder.getInfo(accounts));

        resp.json().put("response", response);
        resp.setOk();
        return resp;
    }

    /**
     * Holds the account query, backup location and the Filter chosen from the date query; the
     * filter is fixed at construction and reused for every account in getInfo.
     */
    static class BackupAccountFinder
    {
        private final DateType mDateType;
        private final String mEmail;
        private final ZxVFS mBackupBlobsVFS;
        private final Provisioning mProvisioning;
        private final FSProvider mFsProvider;
        private final ZEBackupResourceManager mResourceManager;
        private final Filter mFilter;
        /**
         * Keyword table for the date parameter; it must be filled before parseDateQuery runs in
         * the constructor.
         */
        private final Map<String, DateType> mDateTypeMap = new HashMap<>();
        private final boolean mPrintBackupStats;
        private String mPath;

        /**
         * Each constant builds its own Filter; only FIXED needs the query text itself.
         */
        enum DateType
        {
            FIRST, LAST, ALL, FIXED;

            /**
             * FIXED parses the query and may throw ParseException; the other constants ignore it,
             * and the default branch is not reached for the four constants.
             */
            public Filter createFilter(String dateQuery) throws ParseException
            {
                switch (this)
                {
                    case FIRST:
                        return new FirstFilter();
                    case LAST:
                        return new LastFilter();
                    case ALL:
                        return new AllFilter();
                    case FIXED:
                        Date date = parseDate(dateQuery);
                        return new FixedFilter(date);
                    default:
                        return null;
                }
            }

            /**
             * Keeps the account with the earliest real date; it starts from the current time, so a
             * backup dated in the future is never chosen.
             */
            public class FirstFilter extends DateFilter
            {
                @Override
                protected Date defaultDate()
                {
                    return new Date();
                }

                @Override
                boolean compareDates(Date stateDate, Date firstDate)
                {
                    // A strict comparison means that on equal dates the account met first in the
                    // list wins.
                    return stateDate.before(firstDate);
                }

                @Override
                protected Date getBaccountDate(ZEBAccount bAccount) throws OperationBlockingError
                {
                    return bAccount.getRealDate();
                }

                @Override
                public List<Date> getAvailableDates(ZEBAccount bAccount) throws ZxError, JSONException
                {
                    // Reports only the first date recorded for the account, whatever date the
                    // filter pass compared.
                    return Collections.singletonList(bAccount.getFirstDate());
                }
            }

            /**
             * Keeps the account with the latest real date, starting from epoch 0, so a backup
             * whose real date is exactly 0 is never chosen.
             */
            public class LastFilter extends DateFilter
            {
                @Override
                protected Date defaultDate()
                {
                    return new Date(0);
                }

                @Override
                protected Date getBaccountDate(ZEBAccount bAccount) throws OperationBlockingError
                {
                    return bAccount.getRealDate();
                }

                @Override
                boolean compareDates(Date stateDate, Date lastDate)
                {
                    return stateDate.after(lastDate);
                }

                @Override
                public List<Date> getAvailableDates(ZEBAccount bAccount) throws ZxError, JSONException
                {
                    // Reports only the last date recorded for the account.
                    return Collections.singletonList(bAccount.getLastDate());
                }
            }

            /**
             * Keeps every account and orders them by the first date in their metadata.
             */
            public static class AllFilter implements Filter
            {
                @Override
                public void filter(List<ZEBAccount> bAccounts)
                {
                    Collections.sort(bAccounts, new Comparator<ZEBAccount>()
                    {
                        @Override
                        public int compare(ZEBAccount o1, ZEBAccount o2)
                        {
                            try
                            {
                                return o1.getMetadata().getFirstDate()
                                    .compareTo(o2.getMetadata().getFirstDate());
                            }
                            catch (OperationBlockingError e)
                            {
                                // Comparator cannot throw checked exceptions, so the blocking
                                // error is rethrown unchecked with its message.
                                throw new RuntimeException(e.getMessage());
                            }
                        }
                    });
                }

                @Override
                public List<Date> getAvailableDates(ZEBAccount baccount) throws OperationBlockingError
                {
                    // Every date in the metadata is reported, so buildJson emits one JSON entry
                    // per state.
                    return baccount.getMetadata().availableDates();
                }
            }

            /**
             * Selects backups whose active interval covers one fixed instant.
             */
            public static class FixedFilter implements Filter
            {
                private final Date mDate;

                public FixedFilter(Date date)
                {
                    mDate = date;
                }

                @Override
                public void filter(List<ZEBAccount> accountsList) throws ZxError, JSONException
                {
                    List<ZEBAccount> accountsMatch = new ArrayList<ZEBAccount>();
                    for (ZEBAccount baccount : accountsList)
                    {
                        if (isBackupValidForDate(baccount))
                        {
                            accountsMatch.add(baccount);
                        }
                    }

                    accountsList.clear();
                    accountsList.addAll(accountsMatch);
                }

                @Override
                public List<Date> getAvailableDates(ZEBAccount bAccount) throws OperationBlockingError
                {
                    // setDate is called before hasState, so the state check is for the fixed date;
                    // the account also stays positioned at that date.
                    bAccount.setDate(mDate);
                    if (!bAccount.hasState())
                    {
                        // An empty list makes buildJson return an empty array, and getInfo then
                        // drops this account.
                        return Collections.emptyList();
                    }
                    return Collections.singletonList(mDate);
                }

                // An end date of 0 means the backup is still open
                private boolean isBackupValidForDate(ZEBAccount bAccount) throws OperationBlockingError
                {
                    Date startDate = bAccount.getRealDate();
                    Date endDate = bAccount.getRealEndDate();

                    // The interval is start inclusive, end exclusive: with start 1000 ms and mDate
                    // 1500 ms, an end of 0 or 2000 keeps the backup, while an end of 1500 drops
                    // it.
                    if (mDate.after(startDate) || mDate.equals(startDate))
                    {
                        if (endDate.getTime() == 0 || endDate.after(mDate))
                        {
                            return true;
                        }
                    }
                    return false;
                }
            }

            /**
             * One pass keeps the best date so far; subclasses supply the starting value, the date
             * read from each account and the comparison that decides "better".
             */
            public abstract class DateFilter implements Filter
            {
                @Override
                public void filter(List<ZEBAccount> bAccounts) throws OperationBlockingError,
                    JSONException
                {
                    Date lastDate = defaultDate();
                    ZEBAccount matchAccount = null;
                    for (ZEBAccount bAccount : bAccounts)
                    {
                        Date stateDate = getBaccountDate(bAccount);
                        if (compareDates(stateDate, lastDate))
                        {
                            lastDate = stateDate;
                            matchAccount = bAccount;
                        }
                    }

                    // The list is edited in place, leaving one account, or none if no date beat
                    // the starting value.
                    bAccounts.clear();
                    if (matchAccount != null)
                    {
                        bAccounts.add(matchAccount);
                    }
                }

                protected abstract Date defaultDate();

                protected abstract Date getBaccountDate(ZEBAccount bAccount) throws OperationBlockingError;

                abstract boolean compareDates(Date stateDate, Date lastDate);
            }
        }

        /**
         * filter narrows a list of backup accounts; getAvailableDates lists the dates of one
         * account that are reported as JSON.
         */
        interface Filter
        {
            void filter(List<ZEBAccount> baccounts) throws JSONException, ZxError;

            List<Date> getAvailableDates(ZEBAccount bAccount) throws ZxError, JSONException;
        }

        /**
         * Only the date query can make construction fail, through createFilter for a non-keyword
         * date.
         */
        public BackupAccountFinder(
            String email,
            String dateQuery,
            boolean printBackupStats,
            String path,
            ZxVFS backupBlobsFS,
            ZEBackupResourceManager resourceManager,
            Provisioning provisioning,
            FSProvider fsProvider)
            throws ParseException
        {
            mDateTypeMap.put("all", DateType.ALL);
            mDateTypeMap.put("least recent", DateType.FIRST);
            mDateTypeMap.put("least_recent", DateType.FIRST);
            mDateTypeMap.put("most recent", DateType.LAST);
            mDateTypeMap.put("most_recent", DateType.LAST);
            mDateTypeMap.put("fixed", DateType.FIXED);

            mPath = path;
            mBackupBlobsVFS = backupBlobsFS;
            mProvisioning = provisioning;
            mPrintBackupStats = printBackupStats;
            // mDateType must be set before createFilter is called on it below.
            mDateType = parseDateQuery(dateQuery);
            mEmail = email;
            mResourceManager = resourceManager;
            mFilter = mDateType.createFilter(dateQuery);
            mFsProvider = fsProvider;
        }

        // Unknown keywords are treated as an explicit date
        private DateType parseDateQuery(String query)
        {
            // The lookup is case-insensitive, so "Most Recent" and "most recent" both map to LAST.
            if (mDateTypeMap.containsKey(query.toLowerCase()))
            {
                return mDateTypeMap.get(query.toLowerCase());
            }
            else
            {
                return mDateTypeMap.get("fixed");
            }
        }

        public List<ZEBAccount> find() throws JSONException, ZimbraException, ZxError, ParseException
        {
            return listAllAccounts(mEmail);
        }

        /**
         * A Zimbra id yields at most one backup account; any other query may match several backups
         * sharing that name.
         */
        private List<ZEBAccount> listAllAccounts(String accountQuery) throws ZimbraException, ZxError, ParseException, JSONException
        {
            List<ZEBAccount> accounts;
            if (ZEUtils.isZimbraId(accountQuery))
            {
                ZEBAccount accountFromId = mResourceManager
                    .getBAccountFromId(mPath, mBackupBlobsVFS, accountQuery);
                // A backup found by id is only returned if its metadata holds at least one state;
                // otherwise the result is empty.
                if (accountFromId == null || !accountFromId.getMetadata().hasState())
                {
                    accounts = Collections.emptyList();
                }
                else
                {
                    accounts = Collections.singletonList(
                        mResourceManager.getBAccountFromId(mPath, mBackupBlobsVFS, accountQuery)
                    );
                }
            }
            else
            {
                accounts = mResourceManager
                    .getAllBAccountsFromName(mPath, mBackupBlobsVFS, accountQuery);
            }

            return accounts;
        }

        /**
         * One JSON array per account is added, each holding an entry per reported date; any
         * failure, checked or not, is rethrown as RuntimeException and aborts the whole call.
         */
        public JSONArray getInfo(List<ZEBAccount> accounts) throws UnableToFindBackupFolderForAccountError
        {
            JSONArray infoArray = new JSONArray();
            for (ZEBAccount account : accounts)
            {
                try
                {
                    AccountInfo info = new AccountInfo(mFsProvider, mProvisioning, account);
                    JSONArray infoJson = info.buildJson(
                        mPrintBackupStats,
                        mFilter
                    );

                    if (!infoJson.isEmpty())
                    {
                        infoArray.add(infoJson);
                    }
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
            // This also fires when every account produced an empty array.
            if (infoArray.isEmpty())
            {
                throw new UnableToFindBackupFolderForAccountError(mEmail);
            }
            return infoArray;
        }

        // Tries each accepted format in turn
        private static Date parseDate(String dateString) throws ParseException
        {
            // Longest pattern first, because SimpleDateFormat.parse may stop before the end of the
            // text; trying "dd/MM/yyyy" first would accept a string with a time and silently drop
            // the time.
            final String[] acceptedFormats =
                new String[]{"dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy"};
            for (String format : acceptedFormats)
            {
                final SimpleDateFormat df = new SimpleDateFormat(format);
                try
                {
                    return df.parse(dateString);
                }
                catch (ParseException ignored)
                {
                }
            }
            // Reached only when no format accepted the text; the error offset is 0.
            throw new ParseException(dateString, 0);
        }
    }

    /**
     * Collects an account's id, aliases, deleted status and locality once in the constructor;
     * buildJson then renders them for each reported date.
     */
    static class AccountInfo
    {
        private final Set<String> mAliases;
        private String mZimbraId;
        private boolean mLocal;
        private String mDeleted;
        private ZEBAccount mAccount;
        /**
         * SimpleDateFormat is not thread-safe, so each AccountInfo keeps its own instance.
         */
        private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        private ZEBackupStats mBackupStats;
        private final FSProvider mFsProvider;
        private final Provisioning mProvisioning;

        public AccountInfo(
            FSProvider fsProvider,
            Provisioning provisioning,
            ZEBAccount account
        )
            throws ZxError, JSONException
        {
            mFsProvider = fsProvider;
            mProvisioning = provisioning;

            mAccount = account;
            mAliases = new HashSet<String>();

            mZimbraId = mAccount.getZimbraId();
            // Statistics come from a "backupstat" file inside the account's backup directory.
            mBackupStats = new ZEBackupStats(mFsProvider.getFile(new AbsolutePath(account.getPath()).addChild("/backupstat")), false);

            Account zimbraAccount = mProvisioning.getAccountById(mZimbraId);

            // The deleted flag is a string with three values: "true" for a deleted backup, "false
            // (not found in Zimbra)" when provisioning has no account with this id, and "false".
            if (account.isDeleted())
            {
                mDeleted = String.valueOf(true);
            }
            else if (zimbraAccount == null)
            {
                mDeleted = "false (not found in Zimbra)";
            }
            else
            {
                mDeleted = String.valueOf(false);
            }

            // Locality is only looked up for a live, known account; a deleted or unknown one is
            // reported as local, and a lookup error is reported as not local.
            mLocal = true;
            if (mDeleted.equals(String.valueOf(false)))
            {
                try
                {
                    mLocal = mProvisioning.onLocalServer(zimbraAccount);
                }
                catch (ZimbraException e)
                {
                    mLocal = false;
                }
            }
            ZEBackupMetadata metadata = account.getMetadata();

            JSONArray states = metadata.getStates();

            // The aliases are the union of "mail" across all states. A deleted state carries no
            // attrs and is skipped.
            for (int i = 0; i < states.size(); i++)
            {
                JSONObject attrs = states.getJSONObject(i).optJSONObject("attrs");
                if (attrs == null)
                {
                    continue;
                }
                JSONArray mails = attrs.getJSONArray("mail");
                // Using a HashSet removes duplicate addresses found across states, and the alias
                // order in the output is not fixed.
                Collections.addAll(mAliases, mails.toArray(new String[mails.size()]));
            }
        }

        /**
         * Each date from the filter moves the account to that state with setDate before reading
         * its dates, so start and end dates belong to that state while id, aliases, local and
         * deleted are the same in each entry.
         */
        public JSONArray buildJson(
            boolean printBackupStats,
            BackupAccountFinder.Filter filter
        )
            throws ZxError, JSONException
        {
            JSONArray list = new JSONArray();
            for (Date date : filter.getAvailableDates(mAccount))
            {
                mAccount.setDate(date);
                JSONObject json = new JSONObject();
                json.put("zimbra ID", mZimbraId);
                JSONArray aliases = new JSONArray();
                aliases.addAll(mAliases);
                json.put("aliases", aliases);
                json.put("start date", mDateFormat.format(mAccount.getRealDate()));
                // An end time of 0 marks a backup that is still open, shown as "now".
                if (mAccount.getRealEndDate().getTime() == 0)
                {
                    json.put("end date", "now");
                }
                else
                {
                    json.put("end date", mDateFormat.format(mAccount.getRealEndDate()));
                }
                json.put("local", mLocal);
                json.put("deleted", mDeleted);
                if (printBackupStats)
                {
                    // Backup statistics are read again for each date and converted by
                    // convertEpochToDate.
                    json.put("backupStats", convertEpochToDate(mBackupStats.getStatistics()));
                }

                list.add(json);
            }

            return list;
        }

        /**
         * Changes the given object in place and returns it: the firstScan and lastScan epoch
         * milliseconds become "yyyy/MM/dd HH:mm:ss" text in the default time zone, a different
         * layout from the dd/MM/yyyy dates above.
         */
        public JSONObject convertEpochToDate(final JSONObject obj)
        {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            final String[] dateFields = {"firstScan", "lastScan"};
            Date date;
            for (String field : dateFields)
            {
                if (obj.containsKey(field))
                {
                    date = new Date(obj.optLong(field));
                    obj.put(field, formatter.format(date));
                }
            }
            return obj;
        }
    }
}
