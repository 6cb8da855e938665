/*
 * Removes the leftovers of an auth backup: cleanDb drops the three CSV-backed tables in the AUTH
 * schema through the inherited query executor, and cleanCSVFiles hands the file listing of the
 * fixed auth data directory to the inherited CSV file cleanup.
 */
package com.jalretia.modules.backup;

import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.utils.FSProvider;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

public class BackupAuthCleaner extends AbsBackupCleaner {

  /**
   * IF EXISTS lets these statements run when the tables are absent, for example before the first
   * backup.
   */
  private static final List<String> CLEANUP_AUTH_DB = Arrays.asList(
    "DROP TABLE IF EXISTS AUTH.DBINFO_CSV; ",
    "DROP TABLE IF EXISTS AUTH.TOKEN_CSV; ",
    "DROP TABLE IF EXISTS AUTH.TRUSTED_DEVICE_CSV; "
  );

  @Inject
  public BackupAuthCleaner(FSProvider fsProvider) {
    super(fsProvider);
  }

  public void cleanDb(DbHelper authDbHelper, DbHelper.DbConnection authDbConnection) {
    executeCleanupQueries(authDbHelper, authDbConnection, CLEANUP_AUTH_DB);
  }

  public void cleanCSVFiles() throws VfsError {
    cleanCSVFiles(fsProvider
      .getDirectory(new AbsolutePath("/opt/zimbra/data/auth/"))
      .fileIterator()
      .syncAndGet());
  }
}
