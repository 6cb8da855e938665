package com.jalretia.modules.backup;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.utils.FSProvider;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Removes what a database dump into CSV text tables leaves behind: the text tables, through the
 * cleanup queries, and the CSV files they wrote.
 */
public abstract class AbsBackupCleaner
{
  protected final FSProvider fsProvider;

  protected AbsBackupCleaner(FSProvider fsProvider)
  {
    this.fsProvider = fsProvider;
  }

  /**
   * A failing query is logged and the others still run.
   */
  protected void executeCleanupQueries(DbHelper dbHelper, DbHelper.DbConnection connection, List<String> queries)
  {
    for (String query : queries)
    {
      try
      {
        dbHelper.executeQuery(connection, query);
      }
      catch (SQLException e)
      {
        ZELog.backup.warn("Cleanup query " + query + " failed: " + ZEUtils.exceptionToString(e));
      }
    }
  }

  /**
   * Removes every ".csv" file the iterator gives.
   */
  protected void cleanCSVFiles(Iterator<File> files) throws VfsError
  {
    while (files.hasNext())
    {
      File file = files.next();
      if (file.getName().endsWith(".csv"))
      {
        file.remove().syncAndGet();
      }
    }
  }
}
