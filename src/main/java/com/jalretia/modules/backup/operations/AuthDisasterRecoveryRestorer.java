/*
 * Restores the auth database from a gzip-compressed tar archive, with every step on one
 * connection. The auth tables and leftover CSV files are cleaned, the CSV entries at the archive
 * root are written into the auth database directory, and the restore script loads them. The
 * cleanup then runs a second time. ZxError passes through unchanged, SQL and I/O failures are
 * wrapped in GenericError, and the connection is closed in every case.
 */
package com.jalretia.modules.backup.operations;

import com.google.inject.Inject;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.modules.auth.db.AuthHsqlDbHandler;
import com.jalretia.modules.backup.BackupAuthCleaner;
import com.jalretia.modules.backup.SqlScriptExecutor;
import com.jalretia.utils.FSProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;

/**
 * Puts back the auth data of an auth backup archive (see BackupAuthForDisasterRecovery): its CSV
 * files are extracted beside the auth database, read through text tables into the auth tables,
 * then the text tables and the files are removed.
 */
public class AuthDisasterRecoveryRestorer
{
  private static final String AUTH_DB_RESTORE_SCRIPT = "sql/auth/db_auth_restore.sql";

  private final DbHelper          mAuthDbHelper;
  private final FSProvider        mFsProvider;
  private final BackupAuthCleaner mBackupAuthCleaner;

  @Inject
  public AuthDisasterRecoveryRestorer(
    AuthHsqlDbHandler authHsqlDbHandler,
    FSProvider fsProvider,
    BackupAuthCleaner backupAuthCleaner
  )
  {
    mAuthDbHelper = new DbHelper(authHsqlDbHandler);
    mFsProvider = fsProvider;
    mBackupAuthCleaner = backupAuthCleaner;
  }

  public void restoreAuthData(File authFile) throws ZxError
  {
    ZELog.backup.info("Restoring auth data from " + authFile.getPath());
    DbHelper.DbConnection connection = null;
    try
    {
      connection = mAuthDbHelper.beginConnection();
      // Cleaning first keeps earlier rows and stale CSV files from mixing with the data of this
      // archive.
      mBackupAuthCleaner.cleanDb(mAuthDbHelper, connection);
      mBackupAuthCleaner.cleanCSVFiles();
      extractCSVFiles(authFile, mFsProvider.getDirectory(new AbsolutePath(AuthHsqlDbHandler.AUTH_DB_PATH)));
      // Errors handed to this callback are only logged as warnings.
      new SqlScriptExecutor(mAuthDbHelper).executeSQLScript(
        connection,
        AUTH_DB_RESTORE_SCRIPT,
        (e) -> ZELog.backup.warn(ZEUtils.exceptionToString(e))
      );
      mBackupAuthCleaner.cleanDb(mAuthDbHelper, connection);
      mBackupAuthCleaner.cleanCSVFiles();
      ZELog.backup.info("Auth data restored");
    }
    catch (ZxError e)
    {
      // Rethrown as it is, so the clause below does not wrap it a second time.
      throw e;
    }
    catch (SQLException | IOException e)
    {
      throw new GenericError(e);
    }
    finally
    {
      // Runs on success and on failure alike, so the connection opened above is released either
      // way.
      ZEUtils.closeQuietly(connection);
    }
  }

  private static void extractCSVFiles(File archive, Directory destination) throws IOException, ZxError
  {
    try (InputStream inputStream = archive.openInputStreamWrapper();
         TarArchiveInputStream tarInputStream = new TarArchiveInputStream(new GzipCompressorInputStream(inputStream)))
    {
      TarArchiveEntry entry;
      while ((entry = tarInputStream.getNextEntry()) != null)
      {
        // Only regular files ending in .csv at the archive root are extracted; directories, other
        // files and nested entries are skipped.
        if (!entry.isFile() || !entry.getName().endsWith(".csv") || entry.getName().contains("/"))
        {
          continue;
        }
        File csvFile = destination.resolveFile(entry.getName());
        // The file is created, and the creation awaited, before its output stream is opened.
        csvFile.create().syncAndGet();
        try (OutputStream outputStream = csvFile.openOutputStreamWrapper())
        {
          // The tar stream yields only the bytes of the current entry, so this copy stops at the
          // end of that entry and getNextEntry can move on to the next one.
          IOUtils.copy(tarInputStream, outputStream);
        }
      }
    }
  }
}
