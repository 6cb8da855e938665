/*
 * Runs DoCheckUpdateCommandImpl against an UpdateServer opened on the port of the check_update URL
 * that UrlProvider returns. One test serves a version one major above the current one and then the
 * current version itself, reading updateAvailable each time. The other opens no server and expects
 * UnableToCheckUpdatesError.
 */
package com.jalretia.modules.update;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.jalretia.lib.Error.UnableToCheckUpdatesError;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.licenses.EmptyLicense;
import com.jalretia.utils.JalretiaVersion;

import java.lang.reflect.Proxy;
import java.net.URI;

import org.junit.jupiter.api.Test;
import org.openzal.zal.ProvisioningImp;

import standin.update.UpdateServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The update check against the update server stand-in, at the "check_update" URL of the test
 * urls.json.
 */
class DoCheckUpdateCommandImplTest
{
  private final Injector    mInjector = Guice.createInjector();
  private final UrlProvider mUrlProvider = mInjector.getInstance(UrlProvider.class);
  /**
   * Only the port of the configured URL is taken, and the server must listen there for the check
   * to find it.
   */
  private final int         mPort = URI.create(mUrlProvider.get(UrlProvider.check_update)).getPort();

  /**
   * A dynamic proxy that answers only getLicense, with an EmptyLicense. Any other call throws
   * UnsupportedOperationException naming the method, so an unexpected license query fails the
   * test.
   */
  private final LicenseManager mLicenseManager = (LicenseManager) Proxy.newProxyInstance(
    getClass().getClassLoader(), new Class<?>[]{LicenseManager.class}, (proxy, method, args) -> {
      if (method.getName().equals("getLicense"))
      {
        return new EmptyLicense();
      }
      throw new UnsupportedOperationException(method.getName());
    });

  /**
   * Builds a fresh command for each call and hands it the shared UrlProvider through a supplier.
   */
  private DoCheckUpdateCommandImpl check()
  {
    return new DoCheckUpdateCommandImpl(() -> mUrlProvider, mLicenseManager, new ProvisioningImp());
  }

  @Test
  void aNewerVersionIsAnUpdate() throws Exception
  {
    // With a current major of 5 this gives 6.0.0, which is newer whatever the current minor and
    // patch.
    String next = (JalretiaVersion.current.getMajor() + 1) + ".0.0";
    try (UpdateServer server = new UpdateServer(mPort, next, "http://127.0.0.1:" + mPort + "/package.zip"))
    {
      JSONObject answer = check().execute();
      assertEquals(next, answer.getString("latestVersion"));
      assertTrue(answer.getBoolean("updateAvailable"));
    }
    // The first server closes when its block ends, freeing the port for this one, which reports
    // the running version with no package URL.
    try (UpdateServer server = new UpdateServer(mPort, JalretiaVersion.current.toString(), ""))
    {
      assertFalse(check().execute(false).getBoolean("updateAvailable"));
    }
  }

  @Test
  void anUnreachableUpdateServerFailsTheCheck()
  {
    // No server listens on the port here, so the request fails and the command reports it as
    // UnableToCheckUpdatesError.
    assertThrows(UnableToCheckUpdatesError.class, () -> check().execute());
  }
}
