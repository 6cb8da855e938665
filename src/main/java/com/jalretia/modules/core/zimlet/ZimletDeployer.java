/*
 * Deploys one zimlet. The downloader fetches a file, the extractor turns it into the zimlet
 * package and reads its version, and the package is unpacked into a fresh directory under the
 * deploy root unless that version matches the deployed one. The current version comes from the
 * provisioning entry of the zimlet, or else from the descriptor on disk. Temporary files are
 * removed whatever the outcome.
 */
package com.jalretia.modules.core.zimlet;

import com.jalretia.lib.ZxPair;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.openzal.zal.LocalConfig;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Zimlet;

/**
 * Deploys the latest version of one zimlet: downloads it, takes its package out of the download
 * and unpacks it into the host's zimlet directory (local config zimlet_deploy_directory), unless
 * that version is the one already deployed.
 */
public class ZimletDeployer
{
  static final String sDEPLOY_DIRECTORY_KEY = "zimlet_deploy_directory";
  static final String sDEFAULT_DEPLOY_DIRECTORY = "/opt/zimbra/zimlets-deployed/";
  static final String sVERSION_ATTRIBUTE = "zimbraZimletVersion";

  private final Provisioning     mProvisioning;
  private final String           mZimletName;
  private final ZimletExtractor  mZimletExtractor;
  private final ZimletDownloader mZimletDownloader;

  public ZimletDeployer(
    Provisioning provisioning,
    String zimletName,
    ZimletExtractor zimletExtractor,
    ZimletDownloader zimletDownloader
  )
  {
    mProvisioning = provisioning;
    mZimletName = zimletName;
    mZimletExtractor = zimletExtractor;
    mZimletDownloader = zimletDownloader;
  }

  /**
   * True and a message when the latest version is deployed (now or before); false and the reason
   * when it could not be.
   */
  public synchronized ZxPair<Boolean, String> deployLatestVersion()
  {
    // Both start null, so the finally block deletes only what was created before a failure.
    File workDirectory = null;
    File downloaded = null;
    try
    {
      // Any IOException from downloading, extracting or reading the version becomes a false result
      // carrying its message; other exceptions are not caught here.
      downloaded = mZimletDownloader.download();
      workDirectory = Files.createTempDirectory("zimlet-" + mZimletName).toFile();
      File zimletPackage = mZimletExtractor.extract(downloaded, mZimletName, workDirectory);
      String version = mZimletExtractor.getVersion(zimletPackage, mZimletName);

      // getCurrentVersionFromLdap returns an empty string when it knows no version, and
      // readVersion never returns an empty one, so an unknown current version always leads to
      // unpacking.
      if (version.equals(getCurrentVersionFromLdap()))
      {
        return new ZxPair<>(true, "Zimlet " + mZimletName + " version " + version + " is already deployed");
      }

      unpack(zimletPackage, new File(getDeployDirectory(), mZimletName));
      ZELog.core.info("Zimlet " + mZimletName + " version " + version + " deployed");
      return new ZxPair<>(true, "Zimlet " + mZimletName + " version " + version + " deployed");
    }
    catch (IOException e)
    {
      ZELog.core.err("Unable to deploy zimlet " + mZimletName + ": " + e.getMessage());
      return new ZxPair<>(false, e.getMessage());
    }
    finally
    {
      // Runs on the early return too, so a matching version still removes the download and the
      // work directory.
      if (downloaded != null)
      {
        FileUtils.deleteQuietly(downloaded);
      }
      if (workDirectory != null)
      {
        FileUtils.deleteQuietly(workDirectory);
      }
    }
  }

  /**
   * The version the directory's zimlet entry carries; when the directory has no entry for it yet,
   * the version of the package deployed in the zimlet directory; empty when there is neither.
   */
  public String getCurrentVersionFromLdap()
  {
    Zimlet zimlet = mProvisioning.getZimlet(mZimletName);
    if (zimlet != null)
    {
      // An entry without the attribute reads as empty and falls through to the descriptor on disk.
      String version = zimlet.getAttr(sVERSION_ATTRIBUTE, "");
      if (!version.isEmpty())
      {
        return version;
      }
    }
    // Deployed layout is deploy root, then the zimlet name, then name.xml, the descriptor unpacked
    // from the package root.
    File descriptor = new File(new File(getDeployDirectory(), mZimletName), mZimletName + ".xml");
    if (!descriptor.isFile())
    {
      return "";
    }
    try (InputStream in = Files.newInputStream(descriptor.toPath()))
    {
      return ZimletExtractor.readVersion(in, mZimletName);
    }
    catch (IOException e)
    {
      return "";
    }
  }

  private static File getDeployDirectory()
  {
    String directory = LocalConfig.get(sDEPLOY_DIRECTORY_KEY);
    return new File(directory.isEmpty() ? sDEFAULT_DEPLOY_DIRECTORY : directory);
  }

  /**
   * Replaces the destination directory with the content of the package.
   */
  private static void unpack(File zimletPackage, File destination) throws IOException
  {
    Files.createDirectories(destination.getParentFile().toPath());
    // Entries are written to a staging directory beside the destination first, so a failure while
    // writing them leaves the deployed copy untouched.
    Path staging = Files.createTempDirectory(destination.getParentFile().toPath(), ".deploy-");
    try (ZipFile zip = new ZipFile(zimletPackage))
    {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements())
      {
        ZipEntry entry = entries.nextElement();
        // Normalizing resolves ".." segments; an entry such as "../x" ends up outside staging and
        // aborts the whole deploy.
        Path target = staging.resolve(entry.getName()).normalize();
        if (!target.startsWith(staging))
        {
          throw new IOException("Invalid entry " + entry.getName() + " in zimlet package");
        }
        if (entry.isDirectory())
        {
          Files.createDirectories(target);
          continue;
        }
        Files.createDirectories(target.getParent());
        try (InputStream in = zip.getInputStream(entry))
        {
          Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
      // The old tree is deleted only after every entry was written; Files.move without options
      // fails while the destination still exists.
      if (destination.exists())
      {
        try (Stream<Path> old = Files.walk(destination.toPath()))
        {
          // Reverse path order puts children before their directory, so each directory is already
          // empty when it is deleted.
          old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
      }
      Files.move(staging, destination.toPath());
    }
    finally
    {
      // After a successful move the staging path no longer exists, so this only cleans up after a
      // failure.
      FileUtils.deleteQuietly(staging.toFile());
    }
  }
}
