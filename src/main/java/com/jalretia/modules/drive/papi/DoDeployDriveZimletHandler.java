/*
 * Admin API command that deploys the latest drive zimlet. The constructor builds a single
 * ZimletDeployer for the drive zimlet name, with a stub extractor and a downloader bound to the
 * zimlet_drive_classic URL. Each handle call runs deployLatestVersion on that deployer. It throws
 * UnableToDeployDriveZimletError with the deployer's message on failure, and otherwise returns the
 * version read back from LDAP.
 */
package com.jalretia.modules.drive.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToDeployDriveZimletError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.core.zimlet.StubZimletExtractor;
import com.jalretia.modules.core.zimlet.ZimletDeployer;
import com.jalretia.modules.core.zimlet.ZimletDeployerFactory;
import com.jalretia.modules.core.zimlet.ZimletDownloaderFactory;
import com.jalretia.modules.drive.DriveZimletConstants;

/**
 * Admin command that deploys the latest drive zimlet from the "zimlet_drive_classic" URL. It
 * reports the version then stored in LDAP.
 */
public class DoDeployDriveZimletHandler extends ZEPAPIHandler
{
  private final ZimletDeployer mDriveZimletDeployer;

  @Inject
  public DoDeployDriveZimletHandler(
    ZimletDeployerFactory zimletDeployerFactory,
    ZimletDownloaderFactory zimletDownloaderFactory,
    StubZimletExtractor zimletExtractor,
    UrlProvider urlProvider,
    DriveZimletConstants driveZimletConstants
  )
  {
    // The URL is read once, when the handler is built, not on each request.
    mDriveZimletDeployer = zimletDeployerFactory.create(
      driveZimletConstants.getDriveZimletName(),
      zimletExtractor,
      zimletDownloaderFactory.create(urlProvider.get(UrlProvider.zimlet_drive_classic))
    );
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext zepapiContext) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // first() tells whether the deployment succeeded, and second() carries the text used for the
    // error.
    ZxPair<Boolean, String> res = mDriveZimletDeployer.deployLatestVersion();
    if( !res.first() )
    {
      throw new UnableToDeployDriveZimletError(res.second());
    }

    // The reported version is read from LDAP after the deployment, not taken from the deployment
    // result.
    String deployedVersion = mDriveZimletDeployer.getCurrentVersionFromLdap();
    resp.setOk().setResponse(new JSONObject().put("message", "Zimlet deployed").put("deployedVersion", deployedVersion));
    return resp;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    // Returning false means the handler does not require the module to be enabled.
    return false;
  }
}
