/*
 * Switches the local server to the NG mobile module. It sets the MobileNG-enabled attribute to
 * TRUE on the local server through provisioning, then shuts down and removes the zimbrasync
 * extension, and finally starts the mobile module. The response is ok whether or not the old
 * extension was found.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.switches.MobileModuleStarter;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.extension.Zimbra;
import org.openzal.zal.log.ZimbraLog;

public class DoEnableMobileNGHandler extends ZEPAPIHandler {
  private final Provisioning              mProvisioning;
  private final Zimbra                    mZimbra;
  private final MobileModuleStarter       mMobileModuleStarter;

  @Inject
  public DoEnableMobileNGHandler(
          Provisioning provisioning,
          Zimbra zimbra,
          MobileModuleStarter mobileModuleStarter
  ) {
    mProvisioning = provisioning;
    mZimbra = zimbra;
    mMobileModuleStarter = mobileModuleStarter;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    Map<String, Object> attr = new HashMap<>();

    Server server = mProvisioning.getLocalServer();

    attr.put(ProvisioningImp.A_zimbraNetworkMobileNGEnabled, "TRUE");

    mProvisioning.modifyAttrs(server, attr);

    // Both calls run even if shutdown returns false; only when both return true is the removal
    // logged as done, otherwise the extension is reported as not found.
    boolean shutdown = mZimbra.shutdownExtension("zimbrasync");
    boolean removed = mZimbra.removeExtension("zimbrasync");

    if(shutdown && removed){
      ZimbraLog.extensions.info("Done.");
    }
    else{
      ZimbraLog.extensions.info("Zimbra Mobile not found.");
    }

    // The module starter is called only after the attribute change and the extension removal.
    mMobileModuleStarter.start();

    return resp.setOk();
  }
}
