/*
 * Returns the trusted-device expiration setting for the global config or for one domain. The
 * "level" parameter picks the scope; for "domain" the domain is looked up by name or id. An
 * unknown domain produces a failed response with an "error" message rather than an exception. On
 * success the value is returned under "value".
 */
package com.jalretia.modules.auth.handlers.policy;

import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Objects;

import javax.inject.Inject;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class GetTrustedDeviceExpirationHandler extends ZEPAPIHandler {

    private final ConfigProvider configProvider;
    private final Provisioning provisioning;

    @Inject
    public GetTrustedDeviceExpirationHandler(ConfigProvider configProvider,
                                             Provisioning provisioning) {
        this.configProvider = configProvider;
        this.provisioning = provisioning;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context)
          throws KeyNotFoundError, InvalidValueForAttributeError {

        ZEPAPIResponse resp = new ZEPAPIResponse();

        // Boxed Long, so whatever the config getter returns is passed through into the JSON
        // unchanged.
        Long value;
        switch (context.getParameter("level")) {
            case "global":
                value = configProvider.getGlobalConfig().getTrustedDeviceExpiration();
                break;
            case "domain":
                String domainName = context.getParameter("domain");
                final Domain domain = ZEUtils.getDomainByNameOrId(provisioning, domainName);
                // The domain was not found by either name or id; the message echoes the parameter
                // as given.
                if (Objects.isNull(domain)) {
                    resp.setOk(false).json()
                          .put("error", String.format("Invalid domain name '%s'", domainName));
                    return resp;
                }
                value = configProvider.getDomainConfig().getTrustedDeviceExpiration(domain);
                break;
            // Any level other than "global" or "domain" throws UnsupportedOperationException.
            default:
                throw new UnsupportedOperationException();
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("value", value);

        // The value is wrapped as {"value": ...} in the response body.
        return resp.setOk().setResponse(jsonObject);
    }
}
