/*
 * Flips whether HSM is enabled on the local server and reports the new state in a message. Each
 * call reads the current flag and writes its opposite, so two calls restore the original setting.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;

import org.openzal.zal.Provisioning;

public class DoToggleHSMOnNEHandler extends ZEPAPIHandler {

  private final Provisioning mProvisioning;
  private final ServerConfig mServerConfig;

  @Inject
  public DoToggleHSMOnNEHandler(
    final Provisioning provisioning,
    final ConfigProvider configProvider
  ) {
    mProvisioning = provisioning;
    // The server config is fetched once, when the handler is built, and reused for every request.
    mServerConfig = configProvider.getServerConfig();
  }

  @Override
  public ZEPAPIResponse handle( final ZEPAPIContext context ) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // The new value is the negation of the current one: enabled becomes false and disabled becomes
    // true.
    final boolean isEnabled = !mServerConfig.isHSMEnabledOnNE(mProvisioning.getLocalServer());
    mServerConfig.setHSMEnabled(mProvisioning.getLocalServer(), isEnabled );
    // The message reflects the value just written, not the value read before it.
    resp.json().put("response", new JSONObject().put("message", "HSM " + ( isEnabled ? "is" : "is not") + " enabled now on Zimbra NE." ));
    return resp.setOk();
  }

}
