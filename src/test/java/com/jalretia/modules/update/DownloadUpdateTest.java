/*
 * Builds a zip holding one jalretia.jar entry and serves it through an UpdateServer as the package
 * of the next major version. DownloadUpdate then runs with a real update check, proxy license and
 * operation managers, and a reloader whose one-second sleep does nothing. The
 * openzal.extension.next property names the file that receives the unpacked directory, and the
 * test reads that file and checks the unpacked jar's content.
 */
package com.jalretia.modules.update;

import com.google.inject.Guice;
import com.jalretia.lib.JalretiaReloader;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.licenses.EmptyLicense;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.utils.JalretiaVersion;
import com.jalretia.utils.PackageVendor;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.extension.ZalExtensionController;

import standin.update.UpdateServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * core doColdUpdate's download: the newer version's package, unpacked and handed to the host for
 * its next start.
 */
class DownloadUpdateTest
{
  @TempDir
  Path mDir;

  @Test
  void theLatestVersionIsDownloadedForTheNextStart() throws Exception
  {
    Path zip = mDir.resolve("update.zip");
    // The stream closes before the server starts, so the zip is complete when it is downloaded.
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)))
    {
      out.putNextEntry(new ZipEntry("jalretia.jar"));
      out.write("new version".getBytes());
    }
    UrlProvider urlProvider = Guice.createInjector().getInstance(UrlProvider.class);
    // Every license manager call returns an EmptyLicense, whatever the method.
    LicenseManager licenseManager = (LicenseManager) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[]{LicenseManager.class}, (proxy, method, args) -> new EmptyLicense());
    // getAllOperations returns an empty iterator, so the reloader has no operations to go through;
    // every other call returns null.
    OperationManager operationManager = (OperationManager) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[]{OperationManager.class},
      (proxy, method, args) -> method.getName().equals("getAllOperations") ? Collections.emptyIterator() : null);
    ZalExtensionController controller = new ZalExtensionController();
    DownloadUpdate downloadUpdate = new DownloadUpdate(
      new DoCheckUpdateCommandImpl(() -> urlProvider, licenseManager, new ProvisioningImp()), controller,
      new JalretiaReloader(controller, operationManager, PackageVendor.sInstance)
      {
        // The empty body makes each wait in the reloader take no time.
        @Override
        protected void sleepOneSecond()
        {
        }
      });
    String next = (JalretiaVersion.current.getMajor() + 1) + ".0.0";
    Path record = mDir.resolve("next-start");
    // Set before the download and cleared in finally, so the property does not carry into other
    // tests in the same JVM.
    System.setProperty("openzal.extension.next", record.toString());
    try (UpdateServer server = new UpdateServer(URI.create(urlProvider.get(UrlProvider.check_update)).getPort(), next,
      zip.toUri().toString()))
    {
      // download must return the version the server advertised.
      assertEquals(next, downloadUpdate.download());
    }
    finally
    {
      System.clearProperty("openzal.extension.next");
    }
    // The record holds the directory path, trimmed of surrounding whitespace before use.
    Path directory = Path.of(Files.readString(record).trim());
    assertEquals("new version", Files.readString(directory.resolve("jalretia.jar")));
  }
}
