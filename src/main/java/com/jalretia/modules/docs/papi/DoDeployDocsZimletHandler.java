/*
 * Handles a PAPI request that deploys the newest version of the com_jalretia_docs zimlet and
 * reports the version afterwards read by getCurrentVersionFromLdap. The deployer is built once in
 * the constructor, with a downloader pointed at the URL registered as zimlet_docs_classic, and is
 * reused by every handle call. A failed deployment becomes an UnableToDeployDriveZimletError
 * carrying the deployer's message.
 */
package com.jalretia.modules.docs.papi;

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

public class DoDeployDocsZimletHandler extends ZEPAPIHandler
{
  private final ZimletDeployer mDocsZimletDeployer;

  @Inject
  public DoDeployDocsZimletHandler(
    ZimletDeployerFactory zimletDeployerFactory,
    ZimletDownloaderFactory zimletDownloaderFactory,
    StubZimletExtractor zimletExtractor,
    UrlProvider urlProvider
  )
  {
    mDocsZimletDeployer = zimletDeployerFactory.create(
      "com_jalretia_docs",
      zimletExtractor,
      zimletDownloaderFactory.create(urlProvider.get("zimlet_docs_classic"))
    );
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext zepapiContext) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // The pair's first value is the success flag and its second the failure text. Only a false
    // flag aborts.
    ZxPair<Boolean, String> res = mDocsZimletDeployer.deployLatestVersion();
    if( !res.first() )
    {
      throw new UnableToDeployDriveZimletError(res.second());
    }

    // Read after deployment, so the response shows the version now in place rather than the
    // previous one.
    String deployedVersion = mDocsZimletDeployer.getCurrentVersionFromLdap();
    resp.setOk().setResponse(new JSONObject().put("message", "Zimlet deployed").put("deployedVersion", deployedVersion));
    return resp;
  }

  /**
   * Returning false declares that the docs module need not be enabled for this handler to run.
   */
  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
