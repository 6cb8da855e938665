/*
 * Stores one month's quota usage snapshots in a binary file under the log path, named after the
 * month. appendUserQuotaUsage adds one record at a time to the end of the file. Each record holds
 * a day timestamp, per-user usage and per-domain totals, written with DataOutputStream.
 * getNextQuotaUsageData reads records back in the same field order, once initialize has opened the
 * file, and both sides must keep an identical layout.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.tordara.jalretia.lib.vfs.blockingfs.BlockingFS;
import com.jalretia.modules.admin.UserQuotaUsage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealDataSource implements QuotaUsageDataSource {

    /**
     * Set by initialize and read by getNextQuotaUsageData, so it stays null, and reading fails,
     * until initialize has run.
     */
    private DataInputStream mDataInputStream = null;
    /**
     * Raw file stream wrapped by mDataInputStream; close releases it through that wrapper, since
     * closing a DataInputStream closes the stream it wraps.
     */
    private       InputStream    mFileInputStream;
    private final Date           mMonth;
    private final File           mQuotaUsageDataFile;

    /**
     * The file is resolved once, from logPath plus the month's file name, and every later read and
     * append goes to that same file.
     */
    public RealDataSource(String logPath, Date month) {
        BlockingFS blockingFS = new BlockingFS(new AbsolutePath(logPath));
        mMonth = month;

        mQuotaUsageDataFile = blockingFS.getRoot().resolveFile(
            getQuotaDataFilePath(month)
        );
    }

    @Override
    public Date getMonth() {
        return mMonth;
    }

    @Override
    public boolean createParentDirectory() throws VfsError {
        if(!mQuotaUsageDataFile.getParent().exists().syncAndGet()) {
            mQuotaUsageDataFile.getParent().create();
            return true;
        } else {
            return true;
        }
    }

    @Override
    public void initialize() throws VfsError {
        if(!createParentDirectory()) {
            throw new VfsError(new IOException("Unable to create directory to contain quota usage data"));
        }

        mFileInputStream = mQuotaUsageDataFile.openInputStreamWrapper();
        mDataInputStream = new DataInputStream(mFileInputStream);
    }

    @Override
    public void close() {
        ZEUtils.closeQuietly(mDataInputStream);
    }

    @Override
    public ZxPair<Date, QuotaUsageData> getNextQuotaUsageData() throws IOException {
        Date day = new Date(mDataInputStream.readLong());
        int quotaListSize = mDataInputStream.readInt();

        List<UserQuotaUsage> quotaUsageList = new ArrayList<UserQuotaUsage>();
        for (int i = 0; i < quotaListSize; i++) {
            String name = mDataInputStream.readUTF();
            String id   = mDataInputStream.readUTF();
            long limit  = mDataInputStream.readLong();
            long used   = mDataInputStream.readLong();
            // limit is read before used, but the constructor takes used before limit; this matches
            // the writer's getLimit then getUsed order.
            UserQuotaUsage qu = new UserQuotaUsage(name, id, used, limit);
            quotaUsageList.add(qu);
        }

        Map<String,DomainData> domainData = new HashMap<String, DomainData>();
        int domainDataMapSize = mDataInputStream.readInt();

        for (int i = 0; i < domainDataMapSize; i++) {
            DomainData singleDomainData = new DomainData();
            String domainName = mDataInputStream.readUTF();
            singleDomainData.calendarResources                  = mDataInputStream.readLong();
            singleDomainData.systemResources                    = mDataInputStream.readLong();
            singleDomainData.maxAccountsOnDomain                = mDataInputStream.readLong();
            singleDomainData.totAccountsOnDomain                = mDataInputStream.readLong();
            singleDomainData.totAccountsWithUnlimitedSpace      = mDataInputStream.readLong();
            singleDomainData.totAvailableSpaceOnDomain          = mDataInputStream.readLong();
            singleDomainData.totUsedSpaceOnDomain               = mDataInputStream.readLong();
            singleDomainData.totUsedSpaceOnDomainByUnlimitedUsers = mDataInputStream.readLong();

            domainData.put(domainName,singleDomainData);
        }

        return new ZxPair<Date, QuotaUsageData>(day, new QuotaUsageData(quotaUsageList, domainData));
    }

    @Override
    public void appendUserQuotaUsage(Date day, QuotaUsageData quotaUsageData) throws VfsError, IOException {
        DataOutputStream dos = null;
        try
        {
            if(!createParentDirectory()) {
                throw new VfsError(new IOException("Unable to create directory to contain quota usage data"));
            }

            long currentSize = 0;
            if (mQuotaUsageDataFile.exists().syncAndGet()) {
                currentSize = mQuotaUsageDataFile.size().syncAndGet();
            }

            dos = new DataOutputStream(mQuotaUsageDataFile.openOutputStreamWrapper(currentSize));
            dos.writeLong(day.getTime());

            if(quotaUsageData.quotaUsageList!=null) {
                int quotaListSize = quotaUsageData.quotaUsageList.size();

                dos.writeInt(quotaListSize);
                UserQuotaUsage qu = null;

                for (int i = 0; i < quotaListSize; i++) {
                    qu = quotaUsageData.quotaUsageList.get(i);
                    // writeUTF stores a two-byte length before the modified UTF-8 bytes, and
                    // throws UTFDataFormatException for a string longer than 65535 encoded bytes.
                    dos.writeUTF(qu.getName());
                    dos.writeUTF(qu.getId());
                    dos.writeLong(qu.getLimit());
                    dos.writeLong(qu.getUsed());
                }
            } else {
                // A null list is written as count 0 so the reader still finds the domain count
                // next.
                dos.writeInt(0);
            }


            if(quotaUsageData.domainData!=null) {
                int domainDataMapSize = quotaUsageData.domainData.size();
                dos.writeInt(domainDataMapSize);

                // HashMap iteration order is unspecified, so domain order in the file may vary;
                // the reader puts the entries back into a map, so only the pairs matter.
                for (String domainName : quotaUsageData.domainData.keySet()) {
                    DomainData domainData = quotaUsageData.domainData.get(domainName);

                    dos.writeUTF(domainName);
                    dos.writeLong(domainData.calendarResources);
                    dos.writeLong(domainData.systemResources);
                    dos.writeLong(domainData.maxAccountsOnDomain);
                    dos.writeLong(domainData.totAccountsOnDomain);
                    dos.writeLong(domainData.totAccountsWithUnlimitedSpace);
                    dos.writeLong(domainData.totAvailableSpaceOnDomain);
                    dos.writeLong(domainData.totUsedSpaceOnDomain);
                    dos.writeLong(domainData.totUsedSpaceOnDomainByUnlimitedUsers);
                }
            }
            else {
                dos.writeInt(0);
            }
        }
        finally
        {
            // Closed in finally so the output stream is released even when a write throws.
            ZEUtils.closeQuietly(dos);
        }
    }

    public File getFile() {
        return mQuotaUsageDataFile;
    }

    /**
     * Builds the file name from the four-digit year, an underscore, the two-digit month and .qt,
     * formatted in the JVM's default time zone; a date in the ninth month gives a name ending in
     * _09.qt.
     */
    public String getQuotaDataFilePath(Date date) {
        DateFormat df = new SimpleDateFormat("yyyy_MM");
        return df.format(date) + ".qt";
    }
}
