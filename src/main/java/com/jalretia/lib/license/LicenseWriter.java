package com.jalretia.lib.license;

import com.jalretia.lib.ZEConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Keeps the active license, and its ISP renewal, in files of the configuration directory, where
 * the license manager reads them back at start.
 */
public class LicenseWriter
{
  private final File mLicenseFile;
  private final File mRenewFile;

  public LicenseWriter()
  {
    this(ZEConfig.getFile("license"), ZEConfig.getFile("license.renew"));
  }

  public LicenseWriter(File licenseFile, File renewFile)
  {
    mLicenseFile = licenseFile;
    mRenewFile = renewFile;
  }

  public String getLicenseFilePath()
  {
    return mLicenseFile.getAbsolutePath();
  }

  public void storeLicenseFile(RawLicense rawLicense) throws IOException
  {
    write(mLicenseFile, rawLicense.data);
  }

  /**
   * An empty renewal removes the stored one.
   */
  public void storeRenewLicense(RawRenewLicense rawRenewLicense) throws IOException
  {
    if (rawRenewLicense.data.length == 0)
    {
      Files.deleteIfExists(mRenewFile.toPath());
      return;
    }
    write(mRenewFile, rawRenewLicense.data);
  }

  /**
   * Removes the license and its renewal; false when there was no license file.
   */
  public boolean deleteLicenseFile() throws IOException
  {
    Files.deleteIfExists(mRenewFile.toPath());
    return Files.deleteIfExists(mLicenseFile.toPath());
  }

  public boolean hasLicenseFile()
  {
    return mLicenseFile.isFile();
  }

  public RawLicense readLicenseFile() throws IOException
  {
    return new RawLicense(Files.readAllBytes(mLicenseFile.toPath()));
  }

  public RawRenewLicense readRenewLicense() throws IOException
  {
    if (!mRenewFile.isFile())
    {
      return new RawRenewLicense();
    }
    return new RawRenewLicense(Files.readAllBytes(mRenewFile.toPath()));
  }

  private static void write(File file, byte[] data) throws IOException
  {
    File parent = file.getParentFile();
    if (parent != null)
    {
      parent.mkdirs();
    }
    File tmp = new File(parent, file.getName() + ".new");
    Files.write(tmp.toPath(), data);
    Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }
}
