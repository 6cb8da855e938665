/*
 * Produces the auth backup archive: build runs a SQL script that creates text tables, packs the
 * .csv files found in the auth data directory into a gzip-compressed tar under the "server"
 * directory of the backup VFS, and returns the archive's path. Cleanup of those tables and CSV
 * files runs on the same connection both before the script and after archiving. Static helpers
 * read the timestamp encoded in an auth archive name and pick the newest such archive in a
 * directory. Any failure in build is logged and rethrown as VfsError, and the tar stream and
 * connection are closed on every path.
 */
package com.jalretia.modules.backup;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Error.SQLScriptError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.filters.FilteredIterator;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.auth.db.AuthHsqlDbHandler;
import com.jalretia.utils.FSProvider;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

public class BackupAuthForDisasterRecovery implements BackupArchive {

  /**
   * The prefix serves both getPrefix, which the cleaner uses to match files, and the lookup of the
   * newest archive in retrieveMostRecentAuthTokenFile.
   */
  public static final  String PREFIX                   = "auth_";
  /**
   * The relative script path is built with the platform separator and handed to SqlScriptExecutor
   * unresolved.
   */
  private static final String AUTH_DB_SCRIPT           =
      "sql" + File.separator + "auth" + File.separator + "db_auth_backup.sql";
  /**
   * This name is not "DoBackupChat", so the operation factory applies the items retention days to
   * auth archives.
   */
  private static final String DO_BACKUP_AUTH_OPERATION_NAME = "AuthBackup";

  private final BackupVFSProvider               backupVFSProvider;
  private final DbHelper authDbHelper;
  private final FSProvider fsProvider;
  private final BackupAuthCleaner               backupAuthCleaner;
  /**
   * The provider is always called with null; the default returns the fixed auth data directory,
   * and the testing constructor lets another one be supplied.
   */
  private final Function<Void, AbsolutePath> authDbPathProvider;
  private final String                          warning;
  private final Clock                           clock;

  @Inject
  public BackupAuthForDisasterRecovery(
      BackupVFSProvider backupVFSProvider,
      AuthHsqlDbHandler authHsqlDbHandler,
      FSProvider fsProvider,
      Clock clock,
      BackupAuthCleaner backupAuthCleaner
  ) {
    this(backupVFSProvider, authHsqlDbHandler, fsProvider, clock, backupAuthCleaner, __ -> new AbsolutePath(
        "/opt/zimbra/data/auth/"));
  }

  @VisibleForTesting
  public BackupAuthForDisasterRecovery(
      BackupVFSProvider backupVFSProvider,
      AuthHsqlDbHandler authHsqlDbHandler,
      FSProvider fsProvider,
      Clock clock,
      BackupAuthCleaner backupAuthCleaner,
      Function<Void, AbsolutePath> authDbPathProvider
  ) {
    this.clock = clock;
    this.backupVFSProvider = backupVFSProvider;
    this.authDbHelper = new DbHelper(authHsqlDbHandler);
    this.fsProvider = fsProvider;
    this.backupAuthCleaner = backupAuthCleaner;
    this.authDbPathProvider = authDbPathProvider;
    // The warning is always the empty string, so getWarning never reports anything for auth
    // backups.
    this.warning = "";
  }

  private void createTextTables(final DbHelper.DbConnection dbConnection) throws SQLScriptError {
    ZELog.backup.info("Creating auth tables for backup...");
    // Errors that the executor passes to the callback are logged as warnings.
    new SqlScriptExecutor(authDbHelper).executeSQLScript(
        dbConnection,
        AUTH_DB_SCRIPT,
        (e) -> ZELog.backup.warn(ZEUtils.exceptionToString(e))
    );
    ZELog.backup.info("Creating auth tables for backup done");
  }

  private Iterator<com.jalretia.lib.vfs.File> retrieveCSVFiles()
      throws VfsError {
    Directory authDbDirectory = fsProvider.getDirectory(authDbPathProvider.apply(null));
    // filterOut returns true for names not ending in ".csv", so only those files pass; the match
    // is case-sensitive, so ".CSV" is excluded.
    return new FilteredIterator<>(new Filter<com.jalretia.lib.vfs.File>() {
      @Override
      public boolean filterOut(com.jalretia.lib.vfs.File file) {
        return !file.getName().endsWith(".csv");
      }

      @Override
      public void setChildFilter(Filter<com.jalretia.lib.vfs.File> filter) {
        // nothing needed
      }
    },
      authDbDirectory
          .fileIterator()
          .syncAndGet()
    );
  }

  @Override
  public AbsolutePath build() throws VfsError {
    ZELog.backup.info("Starting auth backup...");
    String backupFileName = formatFilename(clock);
    DbHelper.DbConnection dbConnection = null;
    TarArchiveOutputStream tarOutputStream = null;
    try {
      dbConnection = authDbHelper.beginConnection();
      // Tables and CSV files left from an earlier run are cleared before the script recreates
      // them, so stale data does not end up in this archive.
      cleanupBeforeBackup(dbConnection);
      createTextTables(dbConnection);

      // The "server" directory is created recursively before the archive file is resolved inside
      // it.
      backupVFSProvider
          .getBackupVFS()
          .getRoot()
          .resolveDirectory("server")
          .createRecursive()
          .syncAndGet();

      com.jalretia.lib.vfs.File backupArchiveFile = backupVFSProvider
          .getBackupVFS()
          .getRoot()
          .resolveDirectory("server")
          .resolveFile(backupFileName);
      backupArchiveFile
          .create()
          .syncAndGet();
      // The file's output stream is wrapped first in gzip and then in tar, so tar entries are
      // compressed as they are written.
      GzipCompressorOutputStream gzipCompressorOutputStream = new GzipCompressorOutputStream(backupArchiveFile
          .openOutputStreamWrapper());
      tarOutputStream = new TarArchiveOutputStream(gzipCompressorOutputStream);
      createBackupArchiveFile(backupArchiveFile, tarOutputStream, gzipCompressorOutputStream);
      // Cleanup after archiving drops the tables again and removes any CSV files that were not
      // added and deleted during archiving.
      cleanupAfterBackup(dbConnection);
      ZELog.backup.info("Auth backup done");
      return backupArchiveFile.getPath();

    } catch (Exception e) {
      ZELog.backup.err("Auth backup interrupted due to an error:\n" + ZEUtils.exceptionToString(e));
      throw new VfsError(e);
    } finally {
      // Closing the tar stream also closes the gzip stream and the file stream beneath it; both
      // arguments may still be null if an early step failed.
      ZEUtils.closeQuietly(tarOutputStream, dbConnection);
    }
  }

  @Override
  public String getName() {
    return DO_BACKUP_AUTH_OPERATION_NAME;
  }

  @Override
  public String getDesc() {
    return "Backup Auth";
  }

  @Override
  public String getPrefix() {
    return PREFIX;
  }

  @Override
  public String getWarning() {
    return warning;
  }

  private void cleanup(DbHelper.DbConnection dbConnection,
                       String logBeforeDb,
                       String logBeforeFiles,
                       String logAfter) throws VfsError {
    ZELog.backup.debug(logBeforeDb);

    backupAuthCleaner.cleanDb(authDbHelper, dbConnection);

    ZELog.backup.debug(logBeforeFiles);
    backupAuthCleaner.cleanCSVFiles();

    ZELog.backup.debug(logAfter);
  }

  private void cleanupBeforeBackup(DbHelper.DbConnection dbConnection) throws VfsError {
    cleanup(dbConnection, "Cleanup database before starting auth backup...",
      "Cleanup files before starting auth backup...",
      "Cleanup before starting auth backup done");
  }

  private void cleanupAfterBackup(DbHelper.DbConnection dbConnection) throws VfsError {
    cleanup(dbConnection, "Cleanup database after auth backup...",
      "Cleanup files after auth backup...",
      "Cleanup after auth backup done");
  }

  private void createBackupArchiveFile(
      com.jalretia.lib.vfs.File backupArchiveFile,
      TarArchiveOutputStream tarOutputStream,
      GzipCompressorOutputStream anOutputStream
  ) throws VfsError, IOException {
    // This list collects the files that addFileToTar reports as skipped, and a warning is logged
    // for them after the loop.
    List<java.io.File> skippedFiles = new ArrayList<>();
    Iterator<com.jalretia.lib.vfs.File> fileFilteredIterator = retrieveCSVFiles();
    while (fileFilteredIterator.hasNext()) {
      com.jalretia.lib.vfs.File file = fileFilteredIterator.next();
      try {
        // Each CSV file is removed only after it has been added; if either step throws, the file
        // stays in place and the loop goes on with the next one.
        ZEUtils.addFileToTar(tarOutputStream, file.getPath().toString(), "", skippedFiles);
        file.remove().syncAndGet();
      } catch (Exception e) {
        ZELog.backup.warn(String.format("Unable to add %s to backup file %s, skipping", file.getName(),
            backupArchiveFile));
      }
    }
    // The tar stream is finished before the gzip stream, so the tar trailer is compressed before
    // the gzip trailer is written.
    tarOutputStream.finish();
    anOutputStream.finish();
    if (!skippedFiles.isEmpty()) {
      ZELog.backup.warn(String.format("Files %s were not added to auth backup archive %s",
          skippedFiles.stream().map(java.io.File::getName).collect(Collectors.joining(",")), backupArchiveFile));
    }
  }

  @VisibleForTesting
  public static long retrieveTimestampFromName(String filename) {
    // The name is read as prefix, then a day_month_two-digit-year#hour_minute_second stamp, then
    // ".tar.gz"; removing the prefix and extension leaves the stamp, which is parsed in the system
    // default zone and converted to epoch milliseconds. A name with the prefix but any other
    // layout makes LocalDateTime.parse throw.
    LocalDateTime localDateTime = LocalDateTime.parse(
      filename.replace(PREFIX, "").replace(".tar.gz", ""),
      DateTimeFormatter.ofPattern("dd_MM_yy'#'HH_mm_ss"));
    return localDateTime.atZone(ZEUtils.SYSTEM_DEFAULT_ZONE_ID).toInstant().toEpochMilli();
  }

  public static com.jalretia.lib.vfs.File retrieveMostRecentAuthTokenFile(Directory authDbDirectory) throws VfsError {
    // The names of files starting with the prefix are collected into a set, so iteration order is
    // unspecified.
    Set<String> tokensFilenames = StreamSupport.stream(
      Spliterators.spliteratorUnknownSize(
        authDbDirectory.fileIterator().syncAndGet(), Spliterator.ORDERED), false)
      .filter(file -> file.getName().startsWith(PREFIX))
      .map(com.jalretia.lib.vfs.File::getName)
      .collect(Collectors.toSet());

    if(!tokensFilenames.isEmpty()) {
      String mostRecentFilename = "";
      // Starting at -1 means the first file with a timestamp after the epoch replaces the empty
      // initial name.
      long mostRecentTimestamp = -1;

      for(String filename : tokensFilenames) {
        long currentTimestamp = retrieveTimestampFromName(filename);
        // The comparison is strict, so when two names carry the same timestamp, the one met first
        // in set order is kept.
        if(currentTimestamp > mostRecentTimestamp) {
          mostRecentTimestamp = currentTimestamp;
          mostRecentFilename = filename;
        }
      }
      return authDbDirectory.resolveFile(mostRecentFilename);
    }

    // Null is returned when no file has the prefix, so callers must check for it.
    return null;
  }
}
