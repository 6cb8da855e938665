/*
 * Guards authentication on a license. Each authenticate call asks the LicenseManager whether
 * module "ZxMobile" is licensed, and only then delegates to the fallback mechanism. Otherwise it
 * throws AccountNotEnabledForMobileException naming the request's username. The request info
 * arrives through Guice assisted injection, the license manager through ordinary injection.
 */
package com.jalretia.modules.auth.mechanism.as;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.modules.auth.exceptions.AccountNotEnabledForMobileException;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.requests.ClientRequestInfo;

/**
 * CheckLicenseAuthMechanism
 * Authenticator that checks the mobile module is licensed before delegating to its fallback
 */
public class CheckLicenseAuthMechanism implements AuthenticationMechanism {
    private final LicenseManager mLicenseManager;
    private final ClientRequestInfo mClientRequestInfo;
    /**
     * Must be set through setFallback before authenticate runs on a licensed system; left null,
     * the delegation throws NullPointerException.
     */
    private AuthenticationMechanism mFallback;

    @Inject
    public CheckLicenseAuthMechanism(
            LicenseManager licenseManager,
            @Assisted ClientRequestInfo clientRequestInfo
    ) {
        mLicenseManager = licenseManager;
        mClientRequestInfo = clientRequestInfo;
    }

    @Override
    public Context authenticate() throws InvalidAuthenticationException {
        // The license is checked on each call rather than once at construction, and it is checked
        // before the fallback is touched.
        if (mLicenseManager.getLicense().isModuleLicensed("ZxMobile")) {
            return mFallback.authenticate();
        } else {
            throw new AccountNotEnabledForMobileException(mClientRequestInfo.getUsername());
        }
    }

    @Override
    public void setFallback(AuthenticationMechanism fallbackAuthenticationMechanism) {
        mFallback = fallbackAuthenticationMechanism;
    }

    @Override
    public AuthenticationMechanism getFallback() {
        return mFallback;
    }
}
