/*
 * Reports the web 2FA enforcement setting stored on one account or one class of service. The
 * "level" parameter picks the target, which is looked up by name or id. The value is returned
 * under "value" in a success response. The two public overloads skip request parsing and can be
 * called with an already resolved account or COS.
 */
package com.jalretia.modules.auth.handlers.policy;

import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.NoSuchCosError;
import com.jalretia.lib.Error.UserDoesNotExistError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Objects;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Provisioning;

public class GetEnforce2FAHandler extends ZEPAPIHandler {

    private final Provisioning provisioning;
    private final ConfigProvider configProvider;

    @Inject
    public GetEnforce2FAHandler(
            ConfigProvider configProvider,
            Provisioning provisioning
    ) {
        this.configProvider = configProvider;
        this.provisioning = provisioning;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws KeyNotFoundError, UserDoesNotExistError, NoSuchCosError, GenericError {
        // Only "account" and "cos" are accepted; any other level throws
        // UnsupportedOperationException, and a missing level throws KeyNotFoundError.
        switch (context.getParameter("level")) {
            case "account":
                String accountParam = context.getParameter("account");
                final Account account = ZEUtils.getAccountByNameOrId(provisioning, accountParam);
                // An unknown account is reported by throwing, not by a failed response as the
                // domain-based handlers do.
                if(Objects.isNull(account)){
                    throw new UserDoesNotExistError(accountParam);
                }
                return handle(account);

            case "cos":
                String cosParam = context.getParameter("cos");
                final Cos cos = ZEUtils.getCosByNameOrId(provisioning, cosParam);
                // An unknown COS throws NoSuchCosError carrying the name or id that was given.
                if(Objects.isNull(cos)){
                    throw new NoSuchCosError(cosParam);
                }
                return handle(cos);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns the account's stored enforcement value as read from account config, without
     * resolving it against the COS.
     */
    public ZEPAPIResponse handle(Account account) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("value", configProvider.getAccountConfig().get2FAEnforceForWeb(account));
        return ZEPAPIResponse.success(jsonObject);
    }

    /**
     * Reads the enforcement value stored on the COS itself.
     */
    public ZEPAPIResponse handle(Cos cos) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("value", configProvider.getCosConfig().get2FAEnforceForWeb(cos));
        return ZEPAPIResponse.success(jsonObject);
    }
}
