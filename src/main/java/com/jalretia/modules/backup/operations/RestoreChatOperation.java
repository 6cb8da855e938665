/*
 * Restores chat and drive chat data from a gzip-compressed tar archive into the chat and drive
 * databases. exec picks the archive and opens one connection to each database. It runs the
 * cleaner, extracts the CSV entries into the two database directories, and then runs the scripts
 * in a fixed order: the first chat script, the id remapping when a ProvisioningBackupMap is given,
 * the chat load script, and then both drive scripts. The cleaner runs once more at the end.
 * Connections and the log context are released whether the restore succeeds or fails, and any
 * exception surfaces as an OperationBlockingError.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.feedback.FeedbackProviderImpl;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.backup.BackupArchive;
import com.jalretia.modules.backup.BackupChat;
import com.jalretia.modules.backup.BackupChatCleaner;
import com.jalretia.modules.backup.BackupModule;
import com.jalretia.modules.backup.ProvisioningBackupMap;
import com.jalretia.modules.backup.SqlScriptExecutor;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.server.db.ChatHsqlDbHandler;
import com.jalretia.modules.chat.server.db.DriveDbHandler;
import com.jalretia.modules.chat.server.db.DriveHsqlDbHandler;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.utils.FSProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;

/**
 * Puts back the chat data of a chat backup archive (see BackupChat), the given one or else the most
 * recent one of the backup: its CSV files are extracted beside the chat and drive databases and
 * opened as text tables, the account ids in them are changed through the map when one is given,
 * and the rows missing from the chat tables are added.
 */
public class RestoreChatOperation extends BaseOperation
{
  /**
   * Each database gets two scripts, always run in the order listed here. The account ids are
   * remapped between the two chat scripts, so the update acts on the tables the first script
   * leaves, before the chat load script runs.
   */
  private static final String CHAT_RESTORE_SCRIPT       = "sql/chat/db_chat_restore.sql";
  private static final String CHAT_RESTORE_LOAD_SCRIPT  = "sql/chat/db_chat_restore_load.sql";
  private static final String DRIVE_RESTORE_SCRIPT      = "sql/chat/db_drive_chat_restore.sql";
  private static final String DRIVE_RESTORE_LOAD_SCRIPT = "sql/chat/db_drive_chat_restore_load.sql";
  /**
   * Columns of the chat backup text tables that hold account ids, as table and column.
   */
  private static final String[][] sACCOUNT_ID_COLUMNS = {
    {"USERV3_CSV", "ID"},
    {"USER_ROOM_JOIN_CSV", "ACCOUNT_ID"},
    {"USER_PERSONAL_ROOM_CSV", "USER_ID"},
    {"MUTED_CONVERSATION_CSV", "USER_ID"},
    {"CLEARED_CONVERSATION_CSV", "USER_ID"},
    {"SUBSCRIPTION_CSV", "ADDRESS"},
    {"OWNER_CSV", "ADDRESS"},
    {"MESSAGE_CSV", "SENDER"},
    {"MESSAGE_CSV", "DESTINATION"},
    {"MESSAGE_READ_CSV", "SENDER"},
    {"MESSAGE_READ_CSV", "DESTINATION"}
  };

  /**
   * These helpers wrap the handlers given to the constructor. exec opens its connections through
   * them, and the same helper and connection pair is passed to the cleaner and to the script
   * executor.
   */
  private final DbHelper                        mChatDbHelper;
  private final DbHelper                        mDriveDbHelper;
  private final FSProvider                      mFsProvider;
  private final BackupChatCleaner               mBackupChatCleaner;
  /**
   * When empty, exec searches the backup path for the most recent chat archive.
   */
  private final Optional<File>                  mChatBackupFile;
  /**
   * When empty, the account ids in the CSV tables are kept as they were backed up.
   */
  private final Optional<ProvisioningBackupMap> mProvisioningBackupMap;
  private final OperationStopper                mOperationStopper;

  /**
   * The drive statements are not needed: the drive chat references are read and written through
   * the drive database handler.
   */
  public RestoreChatOperation(
    ChatDbHandler chatDbHandler,
    DriveDbHandler driveDbHandler,
    DriveStatements driveStatements,
    FSProvider fsProvider,
    BackupChatCleaner backupChatCleaner,
    Optional<File> chatBackupFile,
    Optional<ProvisioningBackupMap> provisioningBackupMap
  )
  {
    super(
      new OperationInfo(
        new OperationId(),
        "RestoreChat",
        "Restore Chat",
        ModuleName.BACKUP,
        true,
        false,
        Collections.emptySet(),
        "",
        "",
        new OperationGroupSet(OperationGroup.CHAT),
        true,
        false
      )
    );
    mChatDbHelper = new DbHelper(chatDbHandler);
    mDriveDbHelper = new DbHelper(driveDbHandler);
    mFsProvider = fsProvider;
    mBackupChatCleaner = backupChatCleaner;
    mChatBackupFile = chatBackupFile;
    mProvisioningBackupMap = provisioningBackupMap;
    // The stopper is built after super, because it needs the id that getOperationInfo returns from
    // the OperationInfo just created.
    mOperationStopper = new GenericOperationStopper(getOperationInfo().getId());
  }

  @Override
  @Nonnull
  public Container exportParameters()
  {
    Container container = new ContainerImpl();
    // An empty string records that no archive was given, which means the most recent one is used.
    container.putString("chatBackupFile", mChatBackupFile.hasValue() ? mChatBackupFile.get().getPath().toString() : "");
    return container;
  }

  @Override
  @Nonnull
  public FeedbackProvider getFeedbackProvider()
  {
    return new FeedbackProviderImpl(ContainerImpl::new);
  }

  @Override
  @Nonnull
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    return new GenericNotificationBuilderFactory(this, "");
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return new GenericNotificationBuilderFactory(this, "");
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    // The context is begun before anything else and ended in the finally block, so every log line
    // of the restore carries this operation, including the critical one on failure.
    CurrentZeLogContext.begin().setOperation(this).freeze();
    // Declared outside the try so the finally block can close whichever connections were opened
    // before a failure.
    DbHelper.DbConnection chatConnection = null;
    DbHelper.DbConnection driveConnection = null;
    try
    {
      File archive = mChatBackupFile.hasValue() ? mChatBackupFile.get() : findMostRecentChatBackup();
      ZELog.backup.info("Restoring chat from " + archive.getPath());
      chatConnection = mChatDbHelper.beginConnection();
      driveConnection = mDriveDbHelper.beginConnection();
      // The cleaner runs before extraction and again after the scripts. This way whatever it
      // clears in the databases and CSV files is cleared both before this restore starts and once
      // it ends.
      cleanup(chatConnection, driveConnection);
      extract(archive);

      // The first chat script must run before mapAccountIds, because the UPDATE statements address
      // CHAT tables.
      runScript(mChatDbHelper, chatConnection, CHAT_RESTORE_SCRIPT);
      if (mProvisioningBackupMap.hasValue())
      {
        mapAccountIds(chatConnection, mProvisioningBackupMap.get().getMap());
      }
      runScript(mChatDbHelper, chatConnection, CHAT_RESTORE_LOAD_SCRIPT);
      runScript(mDriveDbHelper, driveConnection, DRIVE_RESTORE_SCRIPT);
      runScript(mDriveDbHelper, driveConnection, DRIVE_RESTORE_LOAD_SCRIPT);

      cleanup(chatConnection, driveConnection);
      ZELog.backup.info("Chat restore done");
    }
    catch (Exception e)
    {
      // The exception is logged at critical level and then wrapped. The finally block still closes
      // both connections.
      ZELog.backup.crit(ZEUtils.exceptionToString(e));
      throw new OperationBlockingError(getOperationInfo(), e);
    }
    finally
    {
      ZEUtils.closeQuietly(chatConnection, driveConnection);
      CurrentZeLogContext.end();
    }
  }

  /**
   * Errors passed to the handler are logged as warnings and are not rethrown here.
   */
  private void runScript(DbHelper dbHelper, DbHelper.DbConnection connection, String script) throws Exception
  {
    new SqlScriptExecutor(dbHelper).executeSQLScript(
      connection,
      script,
      (e) -> ZELog.backup.warn(ZEUtils.exceptionToString(e))
    );
  }

  /**
   * Issues one UPDATE for each listed column and each map entry, replacing a backed-up id (the
   * key) with the restored one (the value). With the 11 column pairs and a map of 3 accounts, that
   * is 33 statements. Entries are applied one after another on the same connection.
   */
  private void mapAccountIds(DbHelper.DbConnection connection, Map<String, String> map) throws SQLException
  {
    for (String[] column : sACCOUNT_ID_COLUMNS)
    {
      // Table and column names come only from the constant array; the ids are bound as parameters.
      String sql = "UPDATE CHAT." + column[0] + " SET " + column[1] + " = ? WHERE " + column[1] + " = ?";
      for (Map.Entry<String, String> entry : map.entrySet())
      {
        mChatDbHelper.executeQuery(connection, sql, statement -> {
          statement.setString(1, entry.getValue());
          statement.setString(2, entry.getKey());
          return 3;
        });
      }
    }
  }

  private void cleanup(DbHelper.DbConnection chatConnection, DbHelper.DbConnection driveConnection) throws Exception
  {
    mBackupChatCleaner.cleanChatDb(mChatDbHelper, chatConnection);
    mBackupChatCleaner.cleanDriveDb(mDriveDbHelper, driveConnection);
    mBackupChatCleaner.cleanCSVFiles();
  }

  /**
   * Entries under "chat/" go beside the chat database, those under "drive/" beside the drive one.
   */
  private void extract(File archive) throws Exception
  {
    // Extracted files are written into the directories at the paths the two HSQL handlers declare
    // for their databases.
    Directory chatDirectory = mFsProvider.getDirectory(new AbsolutePath(ChatHsqlDbHandler.CHAT_DB_PATH));
    Directory driveDirectory = mFsProvider.getDirectory(new AbsolutePath(DriveHsqlDbHandler.DRIVE_DB_PATH));
    try (InputStream inputStream = archive.openInputStreamWrapper();
         TarArchiveInputStream tarInputStream = new TarArchiveInputStream(new GzipCompressorInputStream(inputStream)))
    {
      TarArchiveEntry entry;
      while ((entry = tarInputStream.getNextEntry()) != null)
      {
        String name = entry.getName();
        Directory destination;
        // An entry named with the chat base followed by a file name has the base cut off, and the
        // file goes to the chat directory under the remaining name. Entries under neither base are
        // skipped.
        if (name.startsWith(BackupChat.CHAT_ENTRY_BASE))
        {
          destination = chatDirectory;
          name = name.substring(BackupChat.CHAT_ENTRY_BASE.length());
        }
        else if (name.startsWith(BackupChat.DRIVE_ENTRY_BASE))
        {
          destination = driveDirectory;
          name = name.substring(BackupChat.DRIVE_ENTRY_BASE.length());
        }
        else
        {
          continue;
        }
        // Directories, non-CSV entries and anything in a subfolder below the base are skipped. As
        // a result, each extracted file is written directly inside one of the two directories.
        if (!entry.isFile() || !name.endsWith(".csv") || name.contains("/"))
        {
          continue;
        }
        File csvFile = destination.resolveFile(name);
        // Creation is awaited before the output stream is opened.
        csvFile.create().syncAndGet();
        try (OutputStream outputStream = csvFile.openOutputStreamWrapper())
        {
          // The tar stream reports end of input at the entry boundary, so only the current entry
          // is copied. Only the output stream is closed here; the tar stream stays open for the
          // next entry.
          IOUtils.copy(tarInputStream, outputStream);
        }
      }
    }
  }

  /**
   * The chat archive of the backup whose name tells the latest date.
   */
  private File findMostRecentChatBackup() throws Exception
  {
    // Archives are looked for in the archive directory under the module's backup path.
    Directory serverDirectory = mFsProvider
      .getDirectory(new AbsolutePath(BackupModule.getInstance().getBackupPath()))
      .resolveDirectory(BackupArchive.DIRECTORY);
    File mostRecent = null;
    // Starting at Long.MIN_VALUE makes the first matching file the first candidate. A later file
    // replaces it only when strictly newer, so of two files with the same time, the one iterated
    // first is kept.
    long mostRecentTime = Long.MIN_VALUE;
    Iterator<File> files = serverDirectory.fileIterator().syncAndGet();
    while (files.hasNext())
    {
      File file = files.next();
      String name = file.getName();
      if (!name.startsWith(BackupChat.PREFIX) || !name.endsWith(BackupArchive.SUFFIX))
      {
        continue;
      }
      // For a name made of PREFIX, a date and SUFFIX, the text between them is parsed with the
      // archive formatter. A name that has the prefix and suffix but a date not in that format
      // throws, and exec turns this into an OperationBlockingError.
      String date = name.substring(BackupChat.PREFIX.length(), name.length() - BackupArchive.SUFFIX.length());
      long time = ZonedDateTime.parse(date, BackupArchive.getDefaultFormatter()).toInstant().toEpochMilli();
      if (time > mostRecentTime)
      {
        mostRecentTime = time;
        mostRecent = file;
      }
    }
    // When no file in the directory matches, exec fails with this error.
    if (mostRecent == null)
    {
      throw new GenericError("No chat backup found in " + serverDirectory.getPath());
    }
    return mostRecent;
  }
}
