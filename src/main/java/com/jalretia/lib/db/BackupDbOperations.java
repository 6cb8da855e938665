/*
 * Takes a non-blocking HSQLDB backup to a given file path through a DbHandler connection.
 * execBackup makes sure the parent directory exists and removes any old file at the path. It then
 * runs CHECKPOINT followed by BACKUP DATABASE on the same connection, closing each statement and
 * finally the connection. If the parent directory is missing and cannot be created, the method
 * returns without doing anything.
 */
package com.jalretia.lib.db;

import com.jalretia.lib.ZEUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class BackupDbOperations
{
  private final DbHandler mDbHandler;
  private static final String CHECKPOINT_STATEMENT = "CHECKPOINT";

  public BackupDbOperations(
    DbHandler dbHandler
  )
  {
    mDbHandler = dbHandler;
  }

  @SuppressFBWarnings(value = { "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", "OBL_UNSATISFIED_OBLIGATION" }, justification = "hsqldb doesn't like the '?' argument in backup statement.spotbug doesn't like closeQuietly()")
  public void execBackup(String backupPath) throws SQLException
  {
    File backupFile = new File(backupPath);
    // The short-circuit means mkdirs runs only when the directory is absent; if it also fails, the
    // whole backup is skipped with no exception or log.
    if (backupFile.getParentFile().exists() || backupFile.getParentFile().mkdirs())
    {
      // The old file is cleared first so the backup has a free target; a failed delete is raised
      // as an unchecked RuntimeException rather than a SQLException.
      if (backupFile.exists() && !backupFile.delete())
      {
        throw new RuntimeException("Cannot delete old backup file");
      }

      Connection connection = mDbHandler.getConnection();
      try
      {
        // single quotes are doubled to keep the path inside the SQL string literal
        String backupSql = " BACKUP DATABASE TO '" + backupPath.replace("'", "''") + "' NOT BLOCKING";
        //PreparedStatement#setString(int parameterIndex, java.lang.String x) won't work here
        PreparedStatement statement1 = connection.prepareStatement(CHECKPOINT_STATEMENT);
        try
        {
          statement1.execute();
        }
        finally
        {
          ZEUtils.closeQuietly(statement1);
        }

        // For the path /b/o'k.tar.gz the statement becomes BACKUP DATABASE TO '/b/o''k.tar.gz' NOT
        // BLOCKING.
        PreparedStatement statement2 = connection.prepareStatement(backupSql);
        try
        {
          statement2.execute();
        }
        finally
        {
          ZEUtils.closeQuietly(statement2);
        }
      } finally
      {
        // Runs even when either statement throws, so the connection is closed after success or
        // failure.
        ZEUtils.closeQuietly(connection);
      }
    }
  }
}
