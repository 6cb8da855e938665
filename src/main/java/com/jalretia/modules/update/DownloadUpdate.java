/*
 * Drives one update attempt. The check command is asked without registering the version, the
 * package URL is taken from its answer, and the zip is unpacked into a fresh temporary directory
 * that JalretiaReloader then loads. The directory is deleted if anything fails before the reload
 * returns, and kept once the reload has it.
 */
package com.jalretia.modules.update;

import com.google.inject.Inject;
import com.jalretia.lib.DoCheckUpdateCommand;
import com.jalretia.lib.Error.BetaUpdateModeNotEnabled;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.JalretiaReloader;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.openzal.zal.extension.ZalExtensionController;

/**
 * Installs the latest version when the update server has a newer one: downloads its package (a
 * zip of the extension's files) into a new directory and reloads the extension from there.
 * Without control of the extension it throws BetaUpdateModeNotEnabled; any other failure is
 * logged and leaves the running version in place.
 */
public class DownloadUpdate
{
  private final DoCheckUpdateCommand   mDoCheckUpdateCommand;
  private final ZalExtensionController mZalExtensionController;
  private final JalretiaReloader       mJalretiaReloader;

  @Inject
  public DownloadUpdate(
    DoCheckUpdateCommand doCheckUpdateCommand,
    ZalExtensionController zalExtensionController,
    JalretiaReloader jalretiaReloader
  )
  {
    mDoCheckUpdateCommand = doCheckUpdateCommand;
    mZalExtensionController = zalExtensionController;
    mJalretiaReloader = jalretiaReloader;
  }

  /**
   * Only BetaUpdateModeNotEnabled reaches the caller; ZxError, IOException and runtime failures
   * are logged and swallowed, so a scheduled call doesn't fail on them.
   */
  public void exec() throws BetaUpdateModeNotEnabled
  {
    try
    {
      download();
    }
    catch (BetaUpdateModeNotEnabled e)
    {
      throw e;
    }
    catch (ZxError | IOException | RuntimeException e)
    {
      ZELog.core.err("Unable to download the update: " + ZEUtils.exceptionToString(e));
    }
  }

  /**
   * The version downloaded and handed on, or null when the running one is the latest.
   */
  public String download() throws ZxError, IOException
  {
    // Checked before contacting the update server, so nothing is downloaded when the extension
    // can't be controlled.
    if (!mZalExtensionController.canControlExtension())
    {
      throw new BetaUpdateModeNotEnabled();
    }

    // Passing false keeps this check from registering the running version with the update server.
    JSONObject answer = mDoCheckUpdateCommand.execute(false);
    if (!answer.optBoolean("updateAvailable", false))
    {
      ZELog.core.info("No update to download");
      return null;
    }
    String version = answer.getString("latestVersion");
    String downloadUrl = answer.optString("downloadUrl", "");
    if (downloadUrl.isEmpty())
    {
      throw new IOException("The update server gave no download URL for version " + version);
    }

    // Every character other than a letter, digit or dot becomes an underscore, so the version
    // can't put path separators into the directory name; for example "2.1 beta/3" gives the prefix
    // "update-2.1_beta_3-".
    File directory = Files.createTempDirectory("update-" + version.replaceAll("[^0-9A-Za-z.]", "_") + "-").toFile();
    try
    {
      ZELog.core.info("Downloading version " + version + " from " + downloadUrl);
      try (InputStream in = new URL(downloadUrl).openStream())
      {
        unzip(in, directory.toPath());
      }
      mJalretiaReloader.reload(directory.getAbsoluteFile());
      // Clearing the reference hands the directory over to the reloader, so the finally keeps it;
      // any failure before this line leaves the reference set and deletes the directory.
      directory = null;
      return version;
    }
    finally
    {
      if (directory != null)
      {
        FileUtils.deleteQuietly(directory);
      }
    }
  }

  private static void unzip(InputStream in, Path directory) throws IOException
  {
    boolean empty = true;
    try (ZipInputStream zip = new ZipInputStream(in))
    {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null)
      {
        // Normalizing and then checking the prefix rejects names such as "../x" that would resolve
        // outside the directory.
        Path target = directory.resolve(entry.getName()).normalize();
        if (!target.startsWith(directory))
        {
          throw new IOException("Invalid entry " + entry.getName() + " in the update package");
        }
        if (entry.isDirectory())
        {
          Files.createDirectories(target);
          continue;
        }
        // Parents are created because a zip can list a file before its directory entry, or without
        // one.
        Files.createDirectories(target.getParent());
        // Copies only the current entry, since ZipInputStream reads up to the end of that entry.
        Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
        empty = false;
      }
    }
    // A zip with no entries, or with only directory entries, counts as empty, so it is never
    // handed to the reloader.
    if (empty)
    {
      throw new IOException("The update package is empty");
    }
  }
}
