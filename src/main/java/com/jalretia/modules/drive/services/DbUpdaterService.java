/*
 * Brings the Drive database up to the version ceiling `mVersion` when the service starts, and only
 * then sets up the database handler. `update` reads the stored version and enters a fall-through
 * `switch` at that case, so every numbered SQL script from there to 9 runs in ascending order.
 * Each script is read from the resource `sql/db_drive_version_<n>.sql` and runs in its own
 * transaction. From case 1 on, a backup is taken before each script. Before script 7, the MIME
 * type of each file revision is recomputed from the node name.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.SQLScriptError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.BackupDbOperations;
import com.jalretia.lib.db.BackupDbStrategy;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.server.db.DriveHsqlDbHandler;
import com.jalretia.modules.chat.server.db.sql.GenericStatement;
import com.jalretia.modules.chat.server.db.sql.SqlScriptFromResourceReader;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.utils.MimeUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * To add a new update you have to:
 * <ul>
 *     <li>Add an update script in sql folder with a name formed with the pattern {@link DbUpdaterService#SQL_FILE_PREFIX}<i>version_number</i>{@link DbUpdaterService#SQL_FILE_SUFFIX}</li>
 *     <li>Write in the update script the update you want to apply and  to update the version number of DB version</li>
 *     <li>Add an entry in {@link DbUpdaterService#update()} method </li>
 *     <li>Set {@link DbUpdaterService#LAST_DB_VERSION} to the last version</li>
 * </ul>
 */
@Singleton
public class DbUpdaterService implements Service {

    public final static int LAST_DB_VERSION = 10;
    public final static String BACKUP_PATH = "/opt/zimbra/data/drive/backup_update";

    private final DbHelper mDbHelper;
    private final BackupDbOperations mBackupDbOperations;
    private final DriveHsqlDbHandler mDriveDbHandler;
    /**
     * Upper bound on script numbers: `migrateDbToVersion` skips any script numbered above it, but
     * the backups and the MIME pass in `update` still run.
     */
    private final int mVersion;
    private final DriveStatements mDriveStatements;
    private final String SQL_PATH = "sql";
    private final String SQL_FILE_PREFIX = "db_drive_version_";
    private final String SQL_FILE_SUFFIX = ".sql";

    @Inject
    public DbUpdaterService(
        DriveHsqlDbHandler driveDbHandler,
        DriveStatements driveStatements
    ) {
        this(driveDbHandler, driveStatements, LAST_DB_VERSION);
    }

    /**
     * Lets a caller set a lower ceiling; with version 3, only scripts 0 to 3 can run, whatever the
     * stored version is.
     */
    public DbUpdaterService(
        DriveHsqlDbHandler driveDbHandler,
        DriveStatements driveStatements,
        int version
    ) {
        mDbHelper = new DbHelper(driveDbHandler);
        mBackupDbOperations = new BackupDbOperations(driveDbHandler);
        mDriveDbHandler = driveDbHandler;
        mDriveStatements = driveStatements;
        mVersion = version;
    }

    private void update() throws DriveDbException {
        // Stored version read before any change; it selects the `switch` entry point and is also
        // handed to the backup strategy.
        int startVersion = mDriveStatements.getDBVersion();

        BackupDbStrategy backupStrategy = new BackupDbStrategy(
            mBackupDbOperations,
            BACKUP_PATH,
            "backup.drive.db.",
            startVersion,
            ModuleName.DRIVE
        );

        // With a stored version of 7, the steps are: backup, MIME pass, script 7, backup, script
        // 8, backup, script 9. With a stored version of 0, script 0 runs with no backup before it.
        // An exception from any step leaves `update` at once, so no later case runs.
        switch (startVersion) {
            case 0:
                migrateDbToVersion(0);
            case 1:
                //Don't move this step outside of `switch`, `fall through` is needed!
                backupStrategy.executeBackup();
                migrateDbToVersion(1);
            case 2:
                backupStrategy.executeBackup();
                migrateDbToVersion(2);
            case 3:
                backupStrategy.executeBackup();
                migrateDbToVersion(3);
            case 4:
                backupStrategy.executeBackup();
                migrateDbToVersion(4);
            case 5:
                backupStrategy.executeBackup();
                migrateDbToVersion(5);
            case 6:
                backupStrategy.executeBackup();
                migrateDbToVersion(6);
            case 7:
                backupStrategy.executeBackup();
                migrateRevisionsMimeTypes();
                migrateDbToVersion(7);
            case 8:
                backupStrategy.executeBackup();
                migrateDbToVersion(8);
            case 9:
                backupStrategy.executeBackup();
                migrateDbToVersion(9);
            // Version 10, and any value with no case of its own (negative or above 10), lands here
            // and nothing runs.
            case 10:
            default:
        }
    }

    @Override
    public void start() throws ServiceStartException {
        // The update must finish before `setUp`. A failure surfaces as `ServiceStartException`
        // carrying only the original message.
        try {
            update();
            mDriveDbHandler.setUp();
        } catch (DriveDbException e) {
            throw new ServiceStartException(e.getMessage());
        }
    }

    @Override
    public void stop() {

    }

    /**
     * Runs script 0 on its own, whatever the stored version is, as long as the ceiling is at least
     * 0.
     */
    public void reset() throws DriveDbException {
        migrateDbToVersion(0);
    }

    public SqlScriptFromResourceReader getSqlScript(int version) throws SQLScriptError {
        // Version 4 gives `sql/db_drive_version_4.sql`, using the platform's file separator.
        // `populate` loads the statements before the reader is returned, and `migrateDbToVersion`
        // reports a failure here as a missing script.
        String scriptPath = SQL_PATH + File.separator + SQL_FILE_PREFIX + version + SQL_FILE_SUFFIX;
        SqlScriptFromResourceReader sqlReader = new SqlScriptFromResourceReader(scriptPath);
        sqlReader.populate();
        return sqlReader;
    }

    /**
     * Runs as one transaction over every node the query returns. All qualifying revision updates
     * are committed together at the end, and any failure rolls back the whole pass before the
     * exception reaches the caller.
     */
    private void migrateRevisionsMimeTypes() throws DriveDbException {
        DbHelper.DbConnection connection = null;
        try {
            connection = mDriveStatements.beginTransaction();
            Iterator<Container> everyNodeWithTypeFile = mDriveStatements.getEveryNodeWithTypeFile(connection);
            while (everyNodeWithTypeFile.hasNext()) {
                Container nodeContainer = everyNodeWithTypeFile.next();
                // substringAfterLast gives "" when the name has no dot or ends with one. Such
                // names keep their stored MIME type, as does a node without a revision.
                String extension = StringUtils.substringAfterLast(nodeContainer.getString("name"), ".");
                if (!"".equals(extension) && nodeContainer.has("version")) {
                    Optional<String> newMime = MimeUtils.detectMimeFromFileName(
                        nodeContainer.getString("name")
                    );
                    // When detection gives no MIME type for the name, the revision is left as it
                    // is.
                    if (newMime.hasValue()) {
                        HashMap<String, Object> updateMap = new HashMap<>();
                        updateMap.put("MIME_TYPE", newMime.get());
                        mDriveStatements.updateFileVersion(
                            connection,
                            nodeContainer.getString("nodeId"),
                            (int) nodeContainer.getLong("version"),
                            updateMap
                        );
                    }
                }
            }

            mDriveStatements.commitAndClose(connection);
        } catch (DriveDbException e) {
            mDriveStatements.rollbackAndClose(connection);
            throw e;
        } catch (SQLException e) {
            mDriveStatements.rollbackAndClose(connection);
            throw new DriveDbException(e);
        } finally {
            ZEUtils.closeQuietly(connection);
        }
    }

    /**
     * A script numbered above the ceiling is silently skipped. A missing script or any SQL error
     * becomes a `DriveDbException` and is logged at critical level.
     */
    private void migrateDbToVersion(int version) throws DriveDbException {
        if (mVersion >= version) {
            SqlScriptFromResourceReader sqlReader = null;
            try {
                sqlReader = getSqlScript(version);
            } catch (SQLScriptError ex) {
                ZELog.drive.crit(
                    "Cannot migrate Drive DB to version "
                        + version + ". Migration script file was not found."
                );
                throw new DriveDbException("Missing migration script");
            }
            try {
                // A failure to open the transaction is caught by the outer handler, which logs it
                // and wraps it the same way.
                DbHelper.DbConnection connection = mDbHelper.beginTransaction();
                try {
                    // The reader's statements run in order inside one transaction. The first
                    // failing statement rolls the transaction back, so none of the script's
                    // statements are committed.
                    for (final GenericStatement sqlStatement : sqlReader) {
                        mDbHelper.executeQuery(connection, sqlStatement.sql());
                    }
                    connection.commitAndClose();
                } catch (final SQLException e) {
                    connection.rollbackAndClose();
                    ZELog.drive.crit(ZEUtils.exceptionToString(e));
                    throw new DriveDbException(e);
                } finally {
                    ZEUtils.closeQuietly(connection);
                }
            } catch (final SQLException e) {
                ZELog.drive.crit(ZEUtils.exceptionToString(e));
                throw new DriveDbException(e);
            }
        }
    }
}
