/*
 * Handles an API request that deploys the newest client zimlet and, unless also_auth is false, the
 * newest auth zimlet. The constructor builds two deployers. Each one pairs a zimlet name with the
 * shared extractor and a downloader for its own URL. handle deploys the client, reads the client
 * version back, then deploys the auth zimlet. Failures are turned into errors only after both
 * attempts, so a failed client deploy still lets the auth deploy run.
 */
package com.jalretia.modules.core.papi;

import com.jalretia.lib.Error.UnableToDeployAuthZimletError;
import com.jalretia.lib.Error.UnableToDeployClientZimletError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.core.zimlet.ZimletDeployer;
import com.jalretia.modules.core.zimlet.ZimletDeployerFactory;
import com.jalretia.modules.core.zimlet.ZimletDownloaderFactory;
import com.jalretia.modules.core.zimlet.ZimletExtractor;

import java.util.Objects;

import javax.inject.Inject;

public class DoDeployClientZimletHandler extends ZEPAPIHandler {

  private final ZimletDeployer mClientZimletDeployer;
  private final ZimletDeployer authZimletDeployer;

  @Inject
  public DoDeployClientZimletHandler(
      ZimletDeployerFactory zimletDeployerFactory,
      ZimletDownloaderFactory zimletDownloaderFactory,
      ZimletExtractor zimletExtractor,
      ClientZimletUrlProvider clientZimletUrlProvider,
      UrlProvider urlProvider) {
    // The client download URL comes from the injected ClientZimletUrlProvider, while the auth one
    // below is looked up by key in the general UrlProvider.
    this.mClientZimletDeployer = zimletDeployerFactory.create(
        "com_jalretia_client",
        zimletExtractor,
        zimletDownloaderFactory.create(clientZimletUrlProvider.getUrl()));
    this.authZimletDeployer = zimletDeployerFactory.create(
        "com_jalretia_auth",
        zimletExtractor,
        zimletDownloaderFactory.create(urlProvider.get("zimlet_auth_classic")));
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // Each ZxPair holds success in first() and a message in second(), which becomes the text of
    // the error thrown further down.
    ZxPair<Boolean, String> resClient = this.mClientZimletDeployer.deployLatestVersion();

    ZxPair<Boolean, String> resAuth = null;
    // The version is read right after the client deploy, whatever its outcome, but it is only
    // reported in the success response.
    String deployedVersion = this.mClientZimletDeployer.getCurrentVersionFromLdap();

    // also_auth defaults to true, so the auth zimlet is deployed unless the caller passes false;
    // when skipped, resAuth stays null.
    if (context.getBoolean("also_auth", true)) {
      resAuth = this.authZimletDeployer.deployLatestVersion();
      if (resAuth.first()) {
        ZELog.core.info(String.format("Deployed %s Zimlet, version %s", ModuleName.AUTH.getModuleName(),
                                      this.authZimletDeployer.getCurrentVersionFromLdap()));
      }
    } else {
      ZELog.core.debug("Skip auth zimlet deploy");
    }

    // The client result is checked first, so when both deploys fail only the client error is
    // thrown.
    if (!resClient.first()) {
      throw new UnableToDeployClientZimletError(resClient.second());
    }
    // The null check covers the case where the auth deploy was skipped.
    if (Objects.nonNull(resAuth) && !resAuth.first()) {
      throw new UnableToDeployAuthZimletError(resAuth.second());
    }

    resp.setOk().setResponse(new JSONObject()
                                 .put("message", "Zimlet deployed")
                                 .put("deployedVersion", deployedVersion));

    return resp;
  }

  @Override
  public boolean needsModuleEnabled() {
    return false;
  }
}
