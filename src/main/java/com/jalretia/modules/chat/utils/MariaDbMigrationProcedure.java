/*
 * Copies chat data from a MariaDB schema into HSQLDB inside one HSQLDB transaction, and records
 * the run as a row in the MIGRATIONS table. startAutomaticMigration checks that marker row and
 * calls startMigration, which opens both connections and may refuse a repeat run. It may empty and
 * compact the destination, then copies each table in a fixed order through copyTable, writes the
 * marker and commits. A failure at any step is turned into a logged MigrationFailed, and the
 * finally block rolls back every uncommitted HSQLDB change. One row counter is shared across all
 * tables to log progress.
 */
package com.jalretia.modules.chat.utils;

import com.google.inject.Inject;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.db.ChatHsqlDbHandler;
import com.jalretia.modules.chat.server.db.ChatMariaDbHandler;
import com.jalretia.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLSyntaxErrorException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.openzal.zal.Utils;
import org.openzal.zal.lib.Clock;

/**
 * Handles the migration from MariaDB to HSQLDB
 */
public class MariaDbMigrationProcedure {

  public static class MigrationFailed extends Exception {
    public MigrationFailed(String reason) {
      super(reason);
    }

    public MigrationFailed(String reason, Exception causedBy) {
      super(reason, causedBy);
    }

    public String getHumanReadableDescription() {
      return "Migration of "+ ModuleName.TEAM.getCommercialName()+" from MariaDB to HSQLDB " +
          "FAILED due to: "+ this.getMessage();
    }

    /**
     * Logs the readable message at error level and the full stack trace at debug level. It returns
     * this so callers can write throw new MigrationFailed(...).log() in one expression.
     */
    public MigrationFailed log() {
      ZELog.chat.err(getHumanReadableDescription());
      ZELog.chat.debug(Utils.exceptionToString(this));
      return this;
    }
  }

  private final DbHelper mHsqlDbHandler;
  private final DbHelper mMariaDbHandler;
  private final Clock mClock;

  /**
   * Maps each table to the destination columns copyTable inserts. A table in sMigrationTableList
   * without a key here makes copyTable fail with MigrationFailed.
   */
  private static final HashMap<String, String[]> sColumnList = new HashMap<>();
  /**
   * Value stored in MIGRATIONS.NAME; its presence means the migration has already committed once.
   */
  private static final String sMigrationName = "FROM_MARIADB_TO_HSQLDB";
  /**
   * Order used for the emptiness check, the deletes and the copies.
   */
  private static final String[] sMigrationTableList;

  static {
    sColumnList.put("CHANNEL",
        new String[]{
            "ADDRESS",
            "CHANNEL_NAME",
            "TOPIC",
            "IS_INVITE_ONLY"
        }
    );

    sColumnList.put("CHANNELV3",
        new String[]{
            "ADDRESS",
            "SPACE_ID",
            "NAME",
            "TOPIC",
            "IS_INVITE_ONLY",
            "IMAGE",
            "IMAGE_UPDATE"
        }
    );

    sColumnList.put("EVENTMESSAGE",
        new String[]{
            "ID",
            "EVENTID",
            "USERID",
            "SENDER",
            "TIMESTAMP",
            "MESSAGE"
        }
    );

    sColumnList.put("FIREBASE",
        new String[]{
            "TOKEN",
            "ACCOUNT_ID",
            "API_VERSION"
        }
    );

    sColumnList.put("GROUP",
        new String[]{
            "ADDRESS",
            "TOPIC",
            "IMAGE",
            "IMAGE_UPDATE"
        }
    );

    sColumnList.put("MESSAGE",
        new String[]{
            "ID",
            "SENT_TIMESTAMP",
            "EDIT_TIMESTAMP",
            "MESSAGE_TYPE",
            "TARGET_TYPE",
            "INDEX_STATUS",
            "SENDER",
            "DESTINATION",
            "TEXT",
            "REACTIONS",
            "TYPE_EXTRAINFO"
        }
    );

    sColumnList.put("MESSAGE_READ",
        new String[]{
            "SENDER",
            "DESTINATION",
            "TIMESTAMP",
            "MESSAGE_ID"
        }
    );

    sColumnList.put("OWNER",
        new String[]{
            "ADDRESS",
            "GROUP_ADDRESS"
        }
    );

    sColumnList.put("RELATIONSHIP",
        new String[]{
            "USERID",
            "TYPE",
            "BUDDYADDRESS",
            "BUDDYNICKNAME",
            "GROUP"
        }
    );

    sColumnList.put("SPACE",
        new String[]{
            "ADDRESS",
            "TOPIC",
            "RESOURCE",
            "NAME"
        }
    );

    sColumnList.put("SUBSCRIPTION",
        new String[]{
            "ADDRESS",
            "GROUP_ADDRESS",
            "JOINED_TIMESTAMP",
            "LEFT_TIMESTAMP",
            "BANNED",
            "CAN_ACCESS_ARCHIVE"
        }
    );

    sColumnList.put("USER",
        new String[]{
            "ID",
            "ADDRESS"
        }
    );

    sColumnList.put("USERV3",
        new String[]{
            "ID",
            "LAST_SEEN",
            "STATUS_MESSAGE",
            "IMAGE",
            "IMAGE_UPDATE"
        }
    );

    sColumnList.put("USER_ROOM_JOIN",
        new String[]{
            "ACCOUNT_ID",
            "ROOM_ADDRESS",
            "DELETED_ON"
        }
    );

    sMigrationTableList = new String[]{
        "CHANNEL",
        "CHANNELV3",
        "EVENTMESSAGE",
        "FIREBASE",
        "GROUP",
        "MESSAGE",
        "MESSAGE_READ",
        "OWNER",
        "RELATIONSHIP",
        "SPACE",
        "SUBSCRIPTION",
        "USER",
        "USERV3",
        "USER_ROOM_JOIN"
    };
  }

  @Inject
  public MariaDbMigrationProcedure(ChatHsqlDbHandler chatHsqlDbHandler,
                                   ChatMariaDbHandler chatMariaDbHandler, Clock clock) {
    // The production constructor wraps the injected handlers. The test constructor below takes
    // ready-made helpers.
    mHsqlDbHandler = new DbHelper(chatHsqlDbHandler);
    mMariaDbHandler = new DbHelper(chatMariaDbHandler);
    mClock = clock;
  }

  @VisibleForTesting
  public MariaDbMigrationProcedure(DbHelper chatHsqlDbHandler, DbHelper chatMariaDbHandler,
                                   Clock clock) {
    mHsqlDbHandler = chatHsqlDbHandler;
    mMariaDbHandler= chatMariaDbHandler;
    mClock = clock;
  }

  /**
   * Skips the run when a marker row exists. Otherwise it migrates without deleting the
   * destination, so conflicting keys in a non-empty destination abort the run. An SQL error during
   * the check comes out as a RuntimeException, not as MigrationFailed.
   */
  public void startAutomaticMigration() throws MigrationFailed {
    if(migrationAlreadyPerformed()) {
      //already performed
      return;
    }

    startMigration(false, false);
  }

  /**
   * ignoreAlreadyMigrated skips the marker check so the migration can run again. deleteDestination
   * empties every migrated HSQLDB table before copying.
   */
  public void startMigration(boolean ignoreAlreadyMigrated, boolean deleteDestination)
      throws MigrationFailed
  {
    ZELog.chat.info("Starting migration of "+ ModuleName.TEAM.getCommercialName()+
        " database from MariaDb to HSQLDB");

    boolean successful = false;
    DbHelper.DbConnection hsqldbConnection;
    final AtomicInteger rowCounter = new AtomicInteger(0);
    try {
      // The deletes, inserts and marker row all belong to this transaction, so they commit
      // together or are rolled back in the finally block.
      hsqldbConnection = mHsqlDbHandler.beginTransaction();
    }
    catch (SQLException ex) {
      throw new MigrationFailed("Unable to open connection to HSQLDB", ex).log();
    }

    final DbHelper.DbConnection mariadbConnection;
    try {
      mariadbConnection = mMariaDbHandler.beginConnection();

    }
    catch (SQLException ex) {
      // Closed here because the try/finally that would roll it back has not been entered yet.
      hsqldbConnection.close();
      throw new MigrationFailed("Unable to open connection to MariaDB", ex).log();
    }

    try {
      if(!ignoreAlreadyMigrated) {
        assertFirstMigration(hsqldbConnection);
      }

      // Passed to copyTable as ignoreIntegrityViolations. If the destination was empty or was just
      // emptied, inserts that hit a constraint are skipped. If it already held rows, the first
      // such insert aborts and rolls back the whole migration.
      final boolean destinationWasEmpty;
      if(deleteDestination){
        ZELog.chat.info("Deleting "+ ModuleName.TEAM.getCommercialName()+" HSQLDB content..");

        for(String tableName: sMigrationTableList) {
          deleteRows(tableName, hsqldbConnection);
        }
        defrag(hsqldbConnection);
        destinationWasEmpty = true;
      } else {
        destinationWasEmpty = isDatabaseEmpty(hsqldbConnection);
      }

      for(String tableName: sMigrationTableList) {
        copyTable(tableName, hsqldbConnection, mariadbConnection, rowCounter, destinationWasEmpty);
      }

      // Written before the commit, so the marker persists only if all copied data does.
      writeMigration(hsqldbConnection);
      try {
        hsqldbConnection.commitAndClose();
        ZELog.chat.info("Migration of "+ ModuleName.TEAM.getCommercialName()+
            " from MariaDb to HSQLDB completed");
        // Set only after a successful commit; the finally block relies on it to decide whether to
        // roll back.
        successful = true;
      } catch (SQLException ex) {
        throw new MigrationFailed("Unable to commit changes in HSQLDB", ex).log();
      }
    } catch (SQLIntegrityConstraintViolationException ex) {
      throw new MigrationFailed(
          "Conflicting data, see parameter delete_destination_before_import of command " +
              "doImportFromMariaDB", ex
      ).log();
    } catch (SQLSyntaxErrorException ex) {
      throw new MigrationFailed("Missing field", ex).log();
    } catch (SQLException ex) {
      throw new MigrationFailed("Generic SQL error", ex).log();
    }
    finally {
      // The MariaDB connection is only read from, so it is closed on every path. HSQLDB is rolled
      // back whenever the commit did not finish.
      mariadbConnection.close();
      if(!successful) {
        try {
          hsqldbConnection.rollbackAndClose();
        } catch (SQLException ignore) {
          ZELog.chat.err("Migration of "+ ModuleName.TEAM.getCommercialName()+
              " from MariaDB to HSQLDB FAILED, and ROLL BACK FAILED, please contact support");
        }
      }
    }
  }

  /**
   * Reads at most one row per table and stops at the first table that has data. It returns true
   * only if all listed tables are empty.
   */
  private boolean isDatabaseEmpty(DbHelper.DbConnection hsqldbConnection) throws SQLException {
    for(String tableName: sMigrationTableList) {
      try(PreparedStatement statement = hsqldbConnection.prepareStatement("SELECT * FROM \"" +
          tableName + "\" LIMIT 1"))
      {
        try(ResultSet rs = statement.executeQuery()) {
          if (rs.next()) {
            return false;
          }
        }
      }
    }

    return true;
  }

  private void defrag(DbHelper.DbConnection hsqldbConnection) throws SQLException {
    ZELog.chat.info("Compacting "+ ModuleName.TEAM.getCommercialName()+" HSQLDB content..");
    // CHECKPOINT DEFRAG is an HSQLDB statement that compacts the database files; it runs after the
    // deletes.
    try(PreparedStatement statement = hsqldbConnection.prepareStatement("CHECKPOINT DEFRAG")) {
      statement.execute();
    }
  }

  private void deleteRows(String tableName, DbHelper.DbConnection hsqldbConnection) throws SQLException {
    try(PreparedStatement statement =
            hsqldbConnection.prepareStatement("DELETE FROM \"" + tableName + "\"")) {
      statement.executeUpdate();
    }
  }

  /**
   * Uses its own short-lived connection outside the migration transaction and returns true if any
   * marker row exists.
   */
  private boolean migrationAlreadyPerformed() {
    DbHelper.DbConnection hsqldbConnection = null;
    try {
      hsqldbConnection = mHsqlDbHandler.beginConnection();

      try(PreparedStatement statement =
          hsqldbConnection.prepareStatement("SELECT TIMESTAMP FROM MIGRATIONS WHERE NAME = ?"))
      {
        statement.setString(1, sMigrationName);


        try(ResultSet resultSet = statement.executeQuery()) {
          return resultSet.next();
        }
      }

    } catch (SQLException ex) {
      throw new RuntimeException(ex);
    } finally {
      if(hsqldbConnection != null) {
        hsqldbConnection.close();
      }
    }
  }

  /**
   * Runs inside the migration transaction. It reads TIMESTAMP as epoch milliseconds and reports
   * the earlier run's date in the failure message.
   */
  private void assertFirstMigration(DbHelper.DbConnection hsqldbConnection) throws SQLException, MigrationFailed {
    try(
        PreparedStatement statement =
            hsqldbConnection.prepareStatement("SELECT TIMESTAMP FROM MIGRATIONS WHERE NAME = ?"))
    {
      statement.setString(1, sMigrationName);

      try(ResultSet resultSet = statement.executeQuery()) {
        if (resultSet.next()) {
          final String formattedTimestamp = DateUtils.createDateFormat()
              .format(new Date(resultSet.getLong("TIMESTAMP")));

          throw new MigrationFailed("Migration already performed on " + formattedTimestamp + ", " +
                  "see doImportFromMariaDB command documentation"
          ).log();
        }
      }
    }
  }

  /**
   * Deletes and then inserts, so a rerun with ignoreAlreadyMigrated leaves exactly one marker row,
   * holding the new mClock.now() value.
   */
  private void writeMigration(DbHelper.DbConnection hsqldbConnection) throws SQLException {
    try (
        PreparedStatement statement =
            hsqldbConnection.prepareStatement("DELETE FROM MIGRATIONS WHERE NAME = ?"))
    {
      statement.setString(1, sMigrationName);
      statement.executeUpdate();
    }

    try (
        PreparedStatement statement = hsqldbConnection
            .prepareStatement("INSERT INTO MIGRATIONS(NAME,TIMESTAMP) VALUES (?,?)"))
    {
      statement.setString(1, sMigrationName);
      statement.setLong(2, mClock.now());
      statement.executeUpdate();
    }
  }

  private void copyTable(
      String tableName, DbHelper.DbConnection hsqldbConnection,
      DbHelper.DbConnection mariadbConnection, AtomicInteger rowCounter,
      boolean ignoreIntegrityViolations)
      throws SQLException, MigrationFailed
  {
    // MariaDB quotes identifiers with backticks and reads from the chat schema, while the HSQLDB
    // side uses double quotes. All source columns are selected, and only the mapped ones are used.
    PreparedStatement sourceStatement =
        mariadbConnection.prepareStatement("SELECT * FROM chat.`"+ tableName + "`");
    try {
      String columns = " ( ";
      String values = " VALUES( ";

      final String[] columnList = sColumnList.get(tableName);
      if(columnList == null){
        // Thrown without log(); startMigration lets it pass through unlogged.
        throw new MigrationFailed("Found unkown table " + tableName);
      }

      for(String column: columnList){
        columns += "\"" + column + "\", ";
        values += "?, ";
      }

      // Example for OWNER: INSERT INTO "OWNER" ( "ADDRESS", "GROUP_ADDRESS" )  VALUES( ?, ? ). The
      // substring calls drop the trailing ", " from each list.
      final String query = "INSERT INTO \""+ tableName + "\"" + columns.substring(0, columns.length() - 2) +
          " ) " + values.substring(0, values.length() - 2) + " )";

      ResultSet sourceSet = sourceStatement.executeQuery();
      try {
        PreparedStatement statement = hsqldbConnection.prepareStatement(query);
        try {
          while(sourceSet.next()){
            // The counter spans all tables, so progress is logged at the 1000th, 2000th and later
            // rows overall, not per table.
            if(rowCounter.incrementAndGet() % 1000 == 0){
              ZELog.chat.info("Migrated "+ rowCounter.get()+" rows...");
            }

            // JDBC parameter indexes start at 1, matching the order of columnList in the INSERT.
            int count = 1;
            for(String column: columnList){
              boolean hasColumn;
              try {
                // findColumn throws when the source table lacks the column; that case inserts
                // null. For example, a source CHANNELV3 without IMAGE_UPDATE still copies, with
                // that column null.
                hasColumn = sourceSet.findColumn(column) != 0;
              } catch (SQLException ex) {
                hasColumn = false;
              }
              if(hasColumn) {
                statement.setObject(count, sourceSet.getObject(column));
              } else {
                statement.setObject(count, null);
              }
              count++;
            }

            try {
              statement.execute();
            } catch (SQLIntegrityConstraintViolationException ex) {
              // Constraint violations are rethrown only when the destination held data beforehand;
              // startMigration turns them into the "Conflicting data" failure.
              if(!ignoreIntegrityViolations){
                throw ex;
              }
            }
          }
        }
        finally {
          // The insert statement, result set and source statement are closed in reverse order of
          // opening, even when a row fails.
          statement.close();
        }
      }
      finally {
        sourceSet.close();
      }

    } finally {
      sourceStatement.close();
    }
  }
}
