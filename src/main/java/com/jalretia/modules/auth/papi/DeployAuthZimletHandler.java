/*
 * Builds one zimlet deployer at construction and reuses it on each request. handle asks the
 * deployer to deploy the latest version and turns a failed attempt into an
 * UnableToDeployAuthZimletError carrying the deployer's message. On success it answers with a
 * confirmation and the version read back afterward.
 */
package com.jalretia.modules.auth.papi;

import com.jalretia.lib.Error.UnableToDeployAuthZimletError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.core.zimlet.ZimletDeployer;
import com.jalretia.modules.core.zimlet.ZimletDeployerFactory;
import com.jalretia.modules.core.zimlet.ZimletDownloaderFactory;
import com.jalretia.modules.core.zimlet.ZimletExtractor;

import javax.inject.Inject;

/**
 * Deploys the latest com_jalretia_auth zimlet, downloaded from the URL registered as
 * zimlet_auth_classic, and reports the version then stored in LDAP.
 */
public class DeployAuthZimletHandler extends ZEPAPIHandler
{

  private final ZimletDeployer mAuthZimletDeployer;

  @Inject
  public DeployAuthZimletHandler(
    ZimletDeployerFactory zimletDeployerFactory,
    ZimletDownloaderFactory zimletDownloaderFactory,
    ZimletExtractor zimletExtractor,
    UrlProvider urlProvider
  )
  {
    // urlProvider.get runs once, here in the constructor, not on each request.
    mAuthZimletDeployer = zimletDeployerFactory.create(
      "com_jalretia_auth",
      zimletExtractor,
      zimletDownloaderFactory.create(urlProvider.get("zimlet_auth_classic"))
    );
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();

    final ZxPair<Boolean, String> res = mAuthZimletDeployer.deployLatestVersion();
    // The first element reports success, and the second carries the failure message.
    if (!res.first())
    {
      throw new UnableToDeployAuthZimletError(res.second());
    }

    // This is read only after a successful deploy.
    final String deployedVersion = mAuthZimletDeployer.getCurrentVersionFromLdap();
    resp.setOk().setResponse(
      new JSONObject()
        .put("message", "Zimlet deployed")
        .put("deployedVersion", deployedVersion)
    );
    return resp;
  }

  /**
   * Returning false tells the PAPI layer that this handler does not need the module enabled.
   */
  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
