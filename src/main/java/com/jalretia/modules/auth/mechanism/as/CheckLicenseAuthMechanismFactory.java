/*
 * Assisted-injection signature whose request-info argument fills CheckLicenseAuthMechanism's
 * @Assisted parameter.
 */
package com.jalretia.modules.auth.mechanism.as;

import com.jalretia.modules.mobile.v2.as.requests.ClientRequestInfo;

public interface CheckLicenseAuthMechanismFactory {
    AuthenticationMechanism create(ClientRequestInfo clientRequestInfo);
}
