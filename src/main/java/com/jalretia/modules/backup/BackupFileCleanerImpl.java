/*
 * Deletes expired backup archives from one directory of the backup VFS, and their copies in the
 * archiving store. clean lists the files that pass the prefix/suffix filter and reads the
 * timestamp in each name after the prefix. It removes each file older than the retention period
 * unless that date is the first day of a month. After each removal, purgeArchiveBackup asks the
 * bulk-delete service to delete the same-named file under the archiving root, but only when
 * archiving is enabled for the local server. The injected constructor delegates to the explicit
 * one with the system clock and BackupArchive's default formatter.
 */
package com.jalretia.modules.backup;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.filters.FilterFiles;
import com.jalretia.lib.filters.FilteredIterator;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.services.bulkdelete.AttributeVFSIdentifier;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteService;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class BackupFileCleanerImpl implements BackupFileCleaner
{

    /**
     * Converts retention days to a millisecond span; because this is a long, the product with the
     * int day count is computed in long arithmetic.
     */
    private static final long MILLIS_IN_1_DAY = TimeUnit.DAYS.toMillis(1);

    private final BackupVFSProvider           mVfsProvider;
    private final String                      mPrefix;
    private final DateTimeFormatter           mDateTimeFormatter;
    private final FilterFiles                 mFilterCustomizationsFiles;
    private final Clock                       mClock;
    private final int                         mDataRetentionDays;
    private final String                      mDirectory;
    private final ConfigProvider              mConfigProvider;
    private final Provisioning mProvisioning;
    private final BulkDeleteService           mBulkDeleteService;
    /**
     * Built once in the constructor from the local server id and the backupArchivingStore
     * attribute; every bulk delete in purgeArchiveBackup uses it.
     */
    private final AttributeVFSIdentifier      mBackupMetadataStoreIdentifier;

    @Inject
    public BackupFileCleanerImpl(
            BackupVFSProvider vfsProvider,
            ConfigProvider configProvider,
            Provisioning provisioning,
            BulkDeleteService bulkDeleteService,
            AttributeList attributeList,
            @Assisted( "retentionDays" ) int dataRetentionDays,
            @Assisted( "directory" ) String directory,
            @Assisted( "prefix" ) String prefix,
            @Assisted( "suffix" ) String suffix
    )
    {
        this(
                vfsProvider,
                ActualClock.sInstance,
                dataRetentionDays,
                directory,
                prefix,
                suffix,
                BackupArchive.getDefaultFormatter(),
                configProvider,
                provisioning,
                bulkDeleteService,
                attributeList
        );
    }

    public BackupFileCleanerImpl(
            final BackupVFSProvider vfsProvider,
            final Clock clock,
            final int dataRetentionDays,
            final String directory,
            final String prefix,
            final String suffix,
            final DateTimeFormatter dateTimeFormatter,
            final ConfigProvider configProvider,
            final Provisioning provisioning,
            final BulkDeleteService bulkDeleteService,
            final AttributeList attributeList
    )
    {
        mVfsProvider = vfsProvider;
        mPrefix = prefix;
        mDateTimeFormatter = dateTimeFormatter;
        mConfigProvider = configProvider;
        mProvisioning = provisioning;
        mBulkDeleteService = bulkDeleteService;
        // getDate strips mPrefix by length, so it relies on this filter passing only names that
        // start with the prefix.
        mFilterCustomizationsFiles = new FilterFiles( prefix, suffix );
        mClock = clock;
        mDataRetentionDays = dataRetentionDays;
        mDirectory = directory;
        mBackupMetadataStoreIdentifier = new AttributeVFSIdentifier(new AttributeInstanceId(
                ConfigType.server,
                mProvisioning.getLocalServer().getId(),
                attributeList.backupArchivingStore
        ));
    }

    @Override
    public void clean() throws VfsError
    {
        ZELog.backup.info(
                "Starting clean of backup files in " + mDirectory + " directory older then " + mDataRetentionDays + " days."
        );
        ZxVFS vfs = mVfsProvider.getBackupVFS();
        Directory serverDirectory = vfs
                .getRoot()
                .resolveDirectory( mDirectory );

        // A missing directory is not an error: clean then returns without touching anything.
        if( serverDirectory.exists().syncAndGet() )
        {
            Iterator<File> fileIterator =  serverDirectory.fileIterator().syncAndGet();
            FilteredIterator<File> filteredIterator = new FilteredIterator<>(mFilterCustomizationsFiles, fileIterator  );
            // Read once before the loop, so every file is tested against the same cutoff however
            // long the deletions take.
            long now = mClock.now();

            while( filteredIterator.hasNext() )
            {
                File backupFile =  filteredIterator.next();
                final long customizationTime;
                final boolean isFirstDayOfMonth;
                try
                {
                    // A name whose date cannot be parsed is logged at debug level and skipped, so
                    // the file is kept.
                    Date date = getDate( backupFile.getName() );
                    customizationTime = date.getTime();
                    isFirstDayOfMonth = isFirstDayOfMonth( date );
                }
                catch (ParseException ex)
                {
                    ZELog.backup.debug( ZEUtils.exceptionToString( ex ) );
                    continue;
                }


                // Cutoff example: with 30 retention days, a file dated 31 days before now is
                // removed and one dated 29 days before is kept. A file exactly at the cutoff is
                // kept because the test is strict. Files dated on the 1st of a month are never
                // removed here, whatever their age.
                if(
                        customizationTime < now - MILLIS_IN_1_DAY * mDataRetentionDays
                                && !isFirstDayOfMonth
                )
                {
                    // The local file goes first. A VfsError here leaves clean and stops the loop,
                    // while purgeArchiveBackup catches and logs its own errors, so an archive
                    // failure never stops the loop.
                    backupFile.remove().syncAndGet();
                    purgeArchiveBackup( backupFile.getName() );
                }
            }
        }
    }

    /**
     * Any exception, including a failure to read the server config, is logged and swallowed.
     */
    private void purgeArchiveBackup( String fileName )
    {
        try
        {
            Server localServer = mProvisioning.getLocalServer();
            if ( mConfigProvider.getServerConfig().isBackupArchivingEnabled( localServer ) )
            {
                ZxVFS vfs =  mConfigProvider.getServerConfig().getBackupArchivingRoot( localServer );
                // The archived copy is looked up at the same relative place: mDirectory under the
                // archiving root, with the same file name.
                File archiveFile = vfs.subFS( mDirectory ).getRoot().resolveFile( fileName );
                mBulkDeleteService.deleteFile( mBackupMetadataStoreIdentifier, archiveFile.getPath() );
            }
        }
        catch( Exception e )
        {
            ZELog.backup.err( Utils.exceptionToString( e ) );
        }
    }

    private Date getDate( String fileName ) throws ParseException
    {
        int dateIndex = mPrefix.length();
        assert( fileName.length() > dateIndex );
        // Cutting at the prefix length and dropping ".tar.gz" and then ".gz" leaves only the
        // timestamp. For prefix "ldap_", the name "ldap_X.tar.gz" yields "X".
        String fileDate =  fileName.substring( dateIndex ).replace(".tar.gz", "" ).replace(".gz", "");
        try
        {
            return Date.from(
                    LocalDateTime.parse(
                            fileDate,
                            mDateTimeFormatter
                    ).atZone( ZEUtils.SYSTEM_DEFAULT_ZONE_ID ).toInstant()
            );
        }
        catch (RuntimeException e)
        {
            throw new ParseException(fileDate + " : " + e.getMessage(), 0);
        }
    }

    private boolean isFirstDayOfMonth( Date date ) throws ParseException
    {
        // Calendar.getInstance uses the default time zone, and the day-of-month test is made in
        // that zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( date );
        return calendar.get( Calendar.DAY_OF_MONTH ) == 1;
    }
}
