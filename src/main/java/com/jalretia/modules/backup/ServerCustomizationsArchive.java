/*
 * Each call to build writes a new archive of the server's configuration directories and returns
 * its path. The target directory is taken from the current backup file system and created if
 * missing, and the file name comes from formatFilename with the clock. Files the tar helper cannot
 * read are collected during the walk and become the warning that getWarning returns.
 */
package com.jalretia.modules.backup;

import com.google.inject.Inject;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.openzal.zal.lib.Clock;

/**
 * Packs the server customizations, the directories {home}/conf/ and {home}/postfix/conf/, into a
 * gzipped tar under "server" in the backup VFS. It is restored by hand only.
 */
public class ServerCustomizationsArchive implements BackupArchive
{
  public static final String sPREFIX = "customizations_";
  /**
   * Relative to the home path given by ZEConfig.
   */
  private static final String[] sDIRECTORIES = { "conf", "postfix/conf" };

  private final BackupVFSProvider mBackupVFSProvider;
  private final Clock             mClock;
  /**
   * Replaced only when a build gets past archiving; a build that throws leaves the previous
   * warning in place.
   */
  private       String            mWarning;

  @Inject
  public ServerCustomizationsArchive(
    final BackupVFSProvider backupVFSProvider,
    final Clock clock
  )
  {
    mBackupVFSProvider = backupVFSProvider;
    mClock = clock;
    mWarning = "";
  }

  @Override
  public AbsolutePath build() throws VfsError, IOException
  {
    ZELog.backup.info("Starting backup of server customizations.");
    final Directory serverDirectory = mBackupVFSProvider.getBackupVFS()
                                                        .getRoot()
                                                        .resolveDirectory(getDirectory());
    // The directory is created and syncAndGet is called before the file is created inside it.
    serverDirectory.createRecursive().syncAndGet();

    final File customizations = serverDirectory.resolveFile(formatFilename(mClock));
    customizations.create().syncAndGet();
    final List<java.io.File> skippedFiles = new ArrayList<>();
    TarArchiveOutputStream tarArchiveOutputStream = null;
    try
    {
      // Tar is layered over gzip, which is layered over the VFS file stream, so entries are
      // compressed as they are written.
      tarArchiveOutputStream = new TarArchiveOutputStream(new GZIPOutputStream(customizations.openOutputStreamWrapper()));
      for (final String directory : sDIRECTORIES)
      {
        // For "postfix/conf" the base is "postfix/", and for "conf" it is empty; the base goes to
        // addFileToTar together with the absolute directory path.
        final String base = directory.contains("/") ? directory.substring(0, directory.lastIndexOf('/') + 1) : "";
        ZEUtils.addFileToTar(
          tarArchiveOutputStream,
          new java.io.File(ZEConfig.getHomePath(), directory).getPath(),
          base,
          skippedFiles
        );
      }
      // finish completes the archive before close. The quiet close in finally matters only when an
      // exception left the stream open.
      tarArchiveOutputStream.finish();
      tarArchiveOutputStream.close();
    }
    finally
    {
      ZEUtils.closeQuietly(tarArchiveOutputStream);
    }
    // Unreadable files are left out of the archive and reported as a warning.
    mWarning = skippedFiles.isEmpty() ? "" : "Files not readable, not archived: " + skippedFiles;
    if (!mWarning.isEmpty())
    {
      ZELog.backup.warn(mWarning);
    }
    // The path of the archive file inside the backup file system.
    return customizations.getPath();
  }

  @Override
  public String getName()
  {
    return "DoBackupServerCustomizations";
  }

  @Override
  public String getDesc()
  {
    return "Backup Server Customizations";
  }

  @Override
  public String getPrefix()
  {
    return sPREFIX;
  }

  @Override
  public String getWarning()
  {
    return mWarning;
  }
}
