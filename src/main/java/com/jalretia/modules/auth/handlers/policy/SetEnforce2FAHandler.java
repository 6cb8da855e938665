/*
 * Sets the web 2FA enforcement policy on one account or one class of service. The policy comes
 * from the integer "value" parameter and defaults to NO_2FA. For an account, any policy other than
 * NO_2FA requires the account to have at least one TOTP entry, which is checked through
 * ListTotpHandler before anything is stored. After storing, the account's domain is checked for
 * the "custom:zx" auth mechanism, and a warning response is returned when it is not set.
 */
package com.jalretia.modules.auth.handlers.policy;

import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.MissingOTPForAccountError;
import com.jalretia.lib.Error.NoSuchCosError;
import com.jalretia.lib.Error.UserDoesNotExistError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.auth.cli.policy.Policy2FA;
import com.jalretia.modules.auth.handlers.totp.ListTotpHandler;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class SetEnforce2FAHandler extends ZEPAPIHandler {

    private final ConfigProvider configProvider;
    private final Provisioning provisioning;
    private final ListTotpHandler listTotpHandler;

    @Inject
    public SetEnforce2FAHandler(
          ConfigProvider configProvider,
          Provisioning provisioning,
          ListTotpHandler listTotpHandler) {
        this.configProvider = configProvider;
        this.provisioning = provisioning;
        this.listTotpHandler = listTotpHandler;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context)
          throws ZxError, JSONException {
        // A missing "value" falls back to NO_2FA's number before fromValue maps it to a policy.
        Policy2FA policy2FA = Policy2FA.fromValue(context.getInteger("value", Policy2FA.NO_2FA.getValue()));
        switch (context.getParameter("level")) {
            case "account":
                String accountParam = context.getParameter("account");
                final Account account = ZEUtils.getAccountByNameOrId(provisioning, accountParam);
                // An unknown account throws UserDoesNotExistError; the policy is parsed above,
                // before the account or COS lookup.
                if(Objects.isNull(account)){
                    throw new UserDoesNotExistError(accountParam);
                }
                return handle(account, policy2FA);
            case "cos":
                String cosParam = context.getParameter("cos");
                final Cos cos = ZEUtils.getCosByNameOrId(provisioning, cosParam);
                if(Objects.isNull(cos)){
                    throw new NoSuchCosError(cosParam);
                }
                return handle(cos, policy2FA);
            default:
                throw new UnsupportedOperationException();
        }
    }

    public ZEPAPIResponse handle(Account account, Policy2FA policy2FA) throws ZxError {

        // Turning enforcement off needs no OTP; any other policy fails with
        // MissingOTPForAccountError unless a TOTP entry exists.
        if (policy2FA != Policy2FA.NO_2FA) {
            checkOtpForAccount(account);
        }

        // The policy is saved before the domain check, so a "WARN" response still means the change
        // was stored.
        configProvider.getAccountConfig().set2FAEnforceForWeb(account, policy2FA);

        Domain domain = provisioning.getDomain(account);
        if (!isCustomZxEnabled(domain)) {
            // requireNonNull throws NullPointerException if the account has no domain.
            ZELog.auth.warn("Missing custom:zx as auth mechanism for domain with id "+ Objects.requireNonNull(domain).getId());
            return ZEPAPIResponse.success("WARN: missing custom:zx");
        }

        return ZEPAPIResponse.success("ok");
    }

    /**
     * No OTP check is done for a COS, since it is not tied to one account's TOTP entries.
     */
    public ZEPAPIResponse handle(Cos cos, Policy2FA policy2FA) throws InvalidValueForAttributeError {
        configProvider.getCosConfig().set2FAEnforceForWeb(cos, policy2FA);
        return ZEPAPIResponse.success("ok");
    }

    private void checkOtpForAccount(Account account) throws ZxError {
        // Counts the entries in response.list of the TOTP listing; if the listing yields no
        // response, a GenericError is thrown.
        Integer otpListSize = listTotpHandler.handle(account, Optional.empty())
            .map((response) -> response.json()
              .getJSONObject("response")
              .getJSONArray("list")
              .length()
            ).orElseThrow(ZxError.class, GenericError::new);

        if (otpListSize == 0) {
            throw new MissingOTPForAccountError(account);
        }
    }

    /**
     * Compares the auth mechanism exactly against "custom:zx"; a null domain throws
     * NullPointerException.
     */
    public static boolean isCustomZxEnabled(Domain domain) {
        return "custom:zx".equals(Objects.requireNonNull(domain).getAuthMech());
    }

}
