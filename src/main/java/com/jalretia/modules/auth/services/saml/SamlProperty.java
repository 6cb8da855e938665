/*
 * Lists the fourteen SAML settings. getKey returns the constant's own name, so renaming a constant
 * changes the key its value is stored under.
 */
package com.jalretia.modules.auth.services.saml;

import java.util.Arrays;
import java.util.Optional;

/**
 * The SAML settings kept per domain, each stored under its key.
 */
public enum SamlProperty {
  spEntityId,
  spAssertionConsumerServiceUrl,
  spSingleLogoutServiceUrl,
  spNameIdFormat,
  spX509Certificate,
  spPrivateKey,
  idpEntityId,
  idpSingleSignOnServiceUrl,
  idpSingleLogoutServiceUrl,
  idpSingleLogoutServiceResponseUrl,
  idpX509Certificate,
  authnRequestsSigned,
  wantAssertionsSigned,
  strict;

  public String getKey() {
    return name();
  }

  /**
   * Linear scan with exact matching; an unknown key, or one that differs only in case, gives
   * empty.
   */
  public static Optional<SamlProperty> byKey(String key) {
    return Arrays.stream(values()).filter(it -> it.getKey().equals(key)).findFirst();
  }
}
