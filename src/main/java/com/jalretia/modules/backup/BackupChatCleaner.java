/*
 * Removes what the chat backup leaves behind: the "<table>_CSV" text tables in the CHAT and DRIVE
 * schemas, and the CSV files in the two database directories. The file work goes through
 * AbsBackupCleaner's cleanCSVFiles. The two table lists are also the filter BackupChat uses to
 * choose which CSV files go into the archive.
 */
package com.jalretia.modules.backup;

import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.chat.server.db.ChatHsqlDbHandler;
import com.jalretia.modules.chat.server.db.DriveHsqlDbHandler;
import com.jalretia.utils.FSProvider;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.openzal.zal.lib.Filter;

/**
 * Removes the CSV text tables and files the chat backup and the chat restore leave in the chat
 * database and, for the chat references of drive nodes, in the drive database.
 */
public class BackupChatCleaner extends AbsBackupCleaner {

  /**
   * Upper-case names, matching what csvTableName returns. They are used both for the DROP
   * statements and for the CSV file filters.
   */
  static final List<String> CHAT_TABLES = Arrays.asList(
    "USERV3", "USER", "RELATIONSHIP", "MESSAGE", "MESSAGE_READ", "EVENTMESSAGE", "GROUP", "SPACE",
    "CHANNEL", "CHANNELV3", "INSTANT_MEETING", "USER_PERSONAL_ROOM", "OWNER", "SUBSCRIPTION",
    "USER_ROOM_JOIN", "MUTED_CONVERSATION", "CLEARED_CONVERSATION"
  );
  static final List<String> DRIVE_TABLES = Arrays.asList(
    "CHAT_FOLDER_REFERENCE", "CHAT_FILE_REFERENCE"
  );

  @Inject
  public BackupChatCleaner(FSProvider fsProvider) {
    super(fsProvider);
  }

  public void cleanChatDb(DbHelper chatDbHelper, DbHelper.DbConnection chatDbConnection) {
    executeCleanupQueries(chatDbHelper, chatDbConnection, dropQueries("CHAT", CHAT_TABLES));
  }

  public void cleanDriveDb(DbHelper driveDbHelper, DbHelper.DbConnection driveDbConnection) {
    executeCleanupQueries(driveDbHelper, driveDbConnection, dropQueries("DRIVE", DRIVE_TABLES));
  }

  public void cleanCSVFiles() throws VfsError {
    // Every file in the chat database directory is handed over unfiltered.
    cleanCSVFiles(fsProvider
      .getDirectory(new AbsolutePath(ChatHsqlDbHandler.CHAT_DB_PATH))
      .fileIterator()
      .syncAndGet());
    // In the drive database directory, only the files of the two drive tables are handed over.
    cleanCSVFiles(new FilteredIterator<>(new Filter<File>() {
      @Override
      public boolean filterOut(File file) {
        return !DRIVE_TABLES.contains(csvTableName(file.getName()));
      }

      @Override
      public void setChildFilter(Filter<File> filter) {
        // nothing needed
      }
    },
      fsProvider
        .getDirectory(new AbsolutePath(DriveHsqlDbHandler.DRIVE_DB_PATH))
        .fileIterator()
        .syncAndGet()));
  }

  /**
   * The table a CSV file of the dump belongs to, e.g. "chat_file_reference.csv" gives
   * "CHAT_FILE_REFERENCE".
   */
  static String csvTableName(String fileName) {
    // The ".csv" check is case sensitive: "MESSAGE.CSV" gives "", which matches no listed table.
    return fileName.endsWith(".csv") ? fileName.substring(0, fileName.length() - 4).toUpperCase() : "";
  }

  private static List<String> dropQueries(String schema, List<String> tables) {
    String[] queries = new String[tables.size()];
    for (int i = 0; i < queries.length; i++) {
      // For example, schema "CHAT" and table "MESSAGE" give "DROP TABLE IF EXISTS
      // CHAT.MESSAGE_CSV". IF EXISTS lets the cleanup run when the table was never created.
      queries[i] = "DROP TABLE IF EXISTS " + schema + "." + tables.get(i) + "_CSV";
    }
    return Arrays.asList(queries);
  }
}
