/*
 * Builds the chat archive in a fixed order. First it drops leftover CSV text tables and files,
 * then runs the two SQL scripts that fill the text tables, then streams the CSV files of known
 * tables into a gzipped tar, and last cleans up again. The first cleanup keeps stale tables and
 * files of an earlier run out of the archive. The second cleanup runs only on success. Any failure
 * is logged and rethrown as VfsError, and the streams and both connections are closed in every
 * case.
 */
package com.jalretia.modules.backup;

import com.jalretia.lib.Error.SQLScriptError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.filters.FilteredIterator;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.server.db.ChatHsqlDbHandler;
import com.jalretia.modules.chat.server.db.DriveDbHandler;
import com.jalretia.modules.chat.server.db.DriveHsqlDbHandler;
import com.jalretia.utils.FSProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

/**
 * Dumps the chat tables, and the references of the drive nodes shared in chat, into CSV text tables
 * via SQL scripts, then packs the CSV files into a gzipped tar under "server" in the backup VFS: the
 * chat ones under "chat/", the drive ones under "drive/". RestoreChatOperation reads it back.
 */
public class BackupChat implements BackupArchive {

  public static final  String PREFIX                = "chat_";
  public static final  String CHAT_ENTRY_BASE       = "chat/";
  public static final  String DRIVE_ENTRY_BASE      = "drive/";
  private static final String CHAT_DB_SCRIPT        = "sql/chat/db_chat_backup.sql";
  private static final String DRIVE_DB_SCRIPT       = "sql/chat/db_drive_chat_backup.sql";
  /**
   * BackupArchiveOperationFactory knows the chat archive by this name and applies the chat
   * retention days to it.
   */
  private static final String DO_BACKUP_CHAT_OPERATION_NAME = "DoBackupChat";

  private final BackupVFSProvider mBackupVFSProvider;
  private final DbHelper          mChatDbHelper;
  private final DbHelper          mDriveDbHelper;
  private final FSProvider        mFsProvider;
  private final BackupChatCleaner mBackupChatCleaner;
  private final Clock             mClock;

  @Inject
  public BackupChat(
      BackupVFSProvider backupVFSProvider,
      ChatDbHandler chatDbHandler,
      DriveDbHandler driveDbHandler,
      FSProvider fsProvider,
      Clock clock,
      BackupChatCleaner backupChatCleaner
  ) {
    mBackupVFSProvider = backupVFSProvider;
    mChatDbHelper = new DbHelper(chatDbHandler);
    mDriveDbHelper = new DbHelper(driveDbHandler);
    mFsProvider = fsProvider;
    mClock = clock;
    mBackupChatCleaner = backupChatCleaner;
  }

  @Override
  public AbsolutePath build() throws VfsError {
    ZELog.backup.info("Starting chat backup...");
    // The name is taken once, before any work starts, so its timestamp is the start of the backup,
    // e.g. chat_28_09_12#10_15_10.tar.gz.
    String backupFileName = formatFilename(mClock);
    DbHelper.DbConnection chatConnection = null;
    DbHelper.DbConnection driveConnection = null;
    TarArchiveOutputStream tarOutputStream = null;
    try {
      chatConnection = mChatDbHelper.beginConnection();
      driveConnection = mDriveDbHelper.beginConnection();
      // Cleanup needs both connections open, so it runs only after both have been opened and
      // before either script runs.
      cleanup(chatConnection, driveConnection);
      createTextTables(mChatDbHelper, chatConnection, CHAT_DB_SCRIPT);
      createTextTables(mDriveDbHelper, driveConnection, DRIVE_DB_SCRIPT);

      // Makes sure the target directory exists before the archive file is resolved and created in
      // it.
      mBackupVFSProvider.getBackupVFS().getRoot().resolveDirectory(getDirectory()).createRecursive().syncAndGet();
      File backupArchiveFile = mBackupVFSProvider
          .getBackupVFS()
          .getRoot()
          .resolveDirectory(getDirectory())
          .resolveFile(backupFileName);
      backupArchiveFile.create().syncAndGet();
      // The layers are file stream, then gzip, then tar. Closing the tar stream in the finally
      // block closes the layers beneath it.
      GzipCompressorOutputStream gzipOutputStream = new GzipCompressorOutputStream(backupArchiveFile.openOutputStreamWrapper());
      tarOutputStream = new TarArchiveOutputStream(gzipOutputStream);
      // Collects the files addFileToTar could not read. The tar is still finished, and the first
      // such file is then reported as an IOException, so no path is returned.
      List<java.io.File> skippedFiles = new ArrayList<>();
      addCSVFiles(tarOutputStream, ChatHsqlDbHandler.CHAT_DB_PATH, CHAT_ENTRY_BASE, BackupChatCleaner.CHAT_TABLES, skippedFiles);
      addCSVFiles(tarOutputStream, DriveHsqlDbHandler.DRIVE_DB_PATH, DRIVE_ENTRY_BASE, BackupChatCleaner.DRIVE_TABLES, skippedFiles);
      // Writes the tar end records, then the gzip trailer. The underlying file stream stays open
      // until the close in the finally block.
      tarOutputStream.finish();
      gzipOutputStream.finish();
      if (!skippedFiles.isEmpty()) {
        throw new IOException("Error reading " + skippedFiles.get(0));
      }
      // Runs only on the success path; an exception skips it and goes straight to the catch block.
      cleanup(chatConnection, driveConnection);
      ZELog.backup.info("Chat backup done");
      return backupArchiveFile.getPath();
    } catch (Exception e) {
      ZELog.backup.err("Chat backup interrupted due to an error:\n" + ZEUtils.exceptionToString(e));
      // SQL, I/O and VFS failures alike reach the caller as VfsError, after the full stack is
      // logged.
      throw new VfsError(e);
    } finally {
      // Runs on success and on failure alike.
      ZEUtils.closeQuietly(tarOutputStream, chatConnection, driveConnection);
    }
  }

  /**
   * Statement errors handed to the callback are logged as warnings and not rethrown.
   */
  private static void createTextTables(DbHelper dbHelper, DbHelper.DbConnection connection, String script) throws SQLScriptError {
    new SqlScriptExecutor(dbHelper).executeSQLScript(
        connection,
        script,
        (e) -> ZELog.backup.warn(ZEUtils.exceptionToString(e))
    );
  }

  private void addCSVFiles(
      TarArchiveOutputStream tarOutputStream,
      String directory,
      String base,
      final List<String> tables,
      List<java.io.File> skippedFiles
  ) throws VfsError, IOException {
    // Keeps only files whose name maps to a listed table. For example, "message.csv" gives
    // "MESSAGE", which is kept. A file not ending in ".csv" gives "", which matches no table and
    // is skipped.
    Iterator<File> files = new FilteredIterator<>(new Filter<File>() {
      @Override
      public boolean filterOut(File file) {
        return !tables.contains(BackupChatCleaner.csvTableName(file.getName()));
      }

      @Override
      public void setChildFilter(Filter<File> filter) {
        // nothing needed
      }
    }, mFsProvider.getDirectory(new AbsolutePath(directory)).fileIterator().syncAndGet());
    while (files.hasNext()) {
      ZEUtils.addFileToTar(tarOutputStream, files.next().getPath().toString(), base, skippedFiles);
    }
  }

  /**
   * The chat database is dropped first, then the drive database, then the CSV files. The order
   * matches the order of the two scripts in build.
   */
  private void cleanup(DbHelper.DbConnection chatConnection, DbHelper.DbConnection driveConnection) throws VfsError {
    mBackupChatCleaner.cleanChatDb(mChatDbHelper, chatConnection);
    mBackupChatCleaner.cleanDriveDb(mDriveDbHelper, driveConnection);
    mBackupChatCleaner.cleanCSVFiles();
  }

  @Override
  public String getName() {
    return DO_BACKUP_CHAT_OPERATION_NAME;
  }

  @Override
  public String getDesc() {
    return "Backup Chat";
  }

  @Override
  public String getPrefix() {
    return PREFIX;
  }

  @Override
  public String getWarning() {
    return "";
  }
}
