package com.jalretia.modules.update;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.jalretia.lib.DoCheckUpdateCommand;
import com.jalretia.lib.Error.UnableToCheckUpdatesError;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.licenses.License;
import com.jalretia.utils.JalretiaVersion;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Version;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * Asks the update server (url "check_update") which version is the latest. The request carries
 * the running versions and the license dates; the license is handed the answer. The answer gains
 * "updateAvailable", true when its "latestVersion" is newer than the running one. The URLs are
 * read at the first check, so a missing urls.json fails the check, not the start.
 */
@Singleton
public class DoCheckUpdateCommandImpl implements DoCheckUpdateCommand
{
  private final Provider<UrlProvider> mUrlProvider;
  private final LicenseManager        mLicenseManager;
  private final Provisioning          mProvisioning;

  @Inject
  public DoCheckUpdateCommandImpl(Provider<UrlProvider> urlProvider, LicenseManager licenseManager, Provisioning provisioning)
  {
    mUrlProvider = urlProvider;
    mLicenseManager = licenseManager;
    mProvisioning = provisioning;
  }

  @Override
  public JSONObject execute() throws UnableToCheckUpdatesError
  {
    return execute(true);
  }

  @Override
  public JSONObject execute(boolean shouldRegisterVersion) throws UnableToCheckUpdatesError
  {
    License license = mLicenseManager.getLicense();

    JSONObject request = new JSONObject();
    request.put("version", JalretiaVersion.current.toString());
    request.put("zimbraVersion", ZimbraVersion.current.toString());
    request.put("hostname", mProvisioning.getLocalServer().getServerHostname());
    request.put("registerVersion", shouldRegisterVersion);
    license.dumpDatesToCheckUpdateJSON(request);

    JSONObject answer;
    try
    {
      answer = JSONObject.fromString(ZEUtils.rawUpdateRequest(mUrlProvider.get().get(UrlProvider.check_update), request));
    }
    catch (Exception e)
    {
      ZELog.core.warn("Unable to check for updates: " + e.getMessage());
      UnableToCheckUpdatesError error = new UnableToCheckUpdatesError(String.valueOf(e.getMessage()));
      error.initCause(e);
      throw error;
    }

    String latestVersion = answer.optString("latestVersion", "");
    if (latestVersion.isEmpty())
    {
      throw new UnableToCheckUpdatesError("The update server gave no latest version");
    }
    answer.put("updateAvailable", isNewer(latestVersion));
    license.postCheckUpdate(answer);
    return answer;
  }

  static boolean isNewer(String version)
  {
    return new Version(version).compareTo(JalretiaVersion.current) > 0;
  }
}
