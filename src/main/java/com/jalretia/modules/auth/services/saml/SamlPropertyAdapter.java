/*
 * Keeps a fixed table from each SamlProperty to its OneLogin library property name and answers
 * lookups in both directions. It also reshapes key material before the library reads it.
 * SamlProperties relies on it when reading parsed metadata, building library Properties and
 * writing adapted containers.
 */
package com.jalretia.modules.auth.services.saml;

import com.onelogin.saml2.util.Util;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/**
 * Translates the stored SAML settings to and from the property names of the SAML library, and
 * brings certificates and keys to the bare form the library reads.
 */
public class SamlPropertyAdapter {

  /**
   * Holds one name for each of the fourteen constants, so both lookups are one-to-one; a constant
   * added without an entry here would map to null.
   */
  private static final Map<SamlProperty, String> LIBRARY_NAMES = new EnumMap<>(SamlProperty.class);

  static {
    LIBRARY_NAMES.put(SamlProperty.spEntityId, "onelogin.saml2.sp.entityid");
    LIBRARY_NAMES.put(SamlProperty.spAssertionConsumerServiceUrl, "onelogin.saml2.sp.assertion_consumer_service.url");
    LIBRARY_NAMES.put(SamlProperty.spSingleLogoutServiceUrl, "onelogin.saml2.sp.single_logout_service.url");
    LIBRARY_NAMES.put(SamlProperty.spNameIdFormat, "onelogin.saml2.sp.nameidformat");
    LIBRARY_NAMES.put(SamlProperty.spX509Certificate, "onelogin.saml2.sp.x509cert");
    LIBRARY_NAMES.put(SamlProperty.spPrivateKey, "onelogin.saml2.sp.privatekey");
    LIBRARY_NAMES.put(SamlProperty.idpEntityId, "onelogin.saml2.idp.entityid");
    LIBRARY_NAMES.put(SamlProperty.idpSingleSignOnServiceUrl, "onelogin.saml2.idp.single_sign_on_service.url");
    LIBRARY_NAMES.put(SamlProperty.idpSingleLogoutServiceUrl, "onelogin.saml2.idp.single_logout_service.url");
    LIBRARY_NAMES.put(SamlProperty.idpSingleLogoutServiceResponseUrl, "onelogin.saml2.idp.single_logout_service.response.url");
    LIBRARY_NAMES.put(SamlProperty.idpX509Certificate, "onelogin.saml2.idp.x509cert");
    LIBRARY_NAMES.put(SamlProperty.authnRequestsSigned, "onelogin.saml2.security.authnrequest_signed");
    LIBRARY_NAMES.put(SamlProperty.wantAssertionsSigned, "onelogin.saml2.security.want_assertions_signed");
    LIBRARY_NAMES.put(SamlProperty.strict, "onelogin.saml2.strict");
  }

  public String toLibraryName(SamlProperty property) {
    return LIBRARY_NAMES.get(property);
  }

  /**
   * Linear scan of the values with exact, case-sensitive comparison; a name missing from the
   * table, such as an unrelated metadata key, gives empty.
   */
  public Optional<SamlProperty> fromLibraryName(String name) {
    return LIBRARY_NAMES.entrySet().stream()
        .filter(it -> it.getValue().equals(name))
        .map(Map.Entry::getKey)
        .findFirst();
  }

  /**
   * Certificates lose their armour lines and line breaks, private keys too; other values are kept.
   */
  public String adapt(SamlProperty property, String value) {
    // Only the two certificate settings and the private key are reshaped; URL, format and flag
    // settings pass through as stored.
    switch (property) {
      case spX509Certificate:
      case idpX509Certificate:
        return Util.formatCert(value, false);
      case spPrivateKey:
        return Util.formatPrivateKey(value, false);
      default:
        return value;
    }
  }
}
