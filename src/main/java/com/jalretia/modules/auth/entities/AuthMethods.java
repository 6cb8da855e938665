/*
 * Value type naming an authentication method, with factories for the five known names and
 * unsupported for any other name. fromString maps a name onto those factories case-insensitively.
 * Equality and hashing use only the stored name.
 */
package com.jalretia.modules.auth.entities;

import java.util.Objects;

public class AuthMethods {
  public static final String ANONYMOUS = "anonymous";
  public static final String PASSWORD = "password";
  public static final String TOKEN = "token";
  public static final String TWO_FA = "2fa";
  public static final String SAML = "saml";

  private final String mName;

  public static AuthMethods password() {
    return new AuthMethods(PASSWORD);
  }

  public static AuthMethods anonymous() {
    return new AuthMethods(ANONYMOUS);
  }

  public static AuthMethods token() {
    return new AuthMethods(TOKEN);
  }

  public static AuthMethods twoFA() {
    return new AuthMethods(TWO_FA);
  }

  public static AuthMethods saml() {
    return new AuthMethods(SAML);
  }

  /**
   * Passing a known name here builds an instance equal to the one from the matching factory.
   */
  public static AuthMethods unsupported(String name) {
    return new AuthMethods(name);
  }

  AuthMethods(String name) {
    mName = name;
  }

  public String getName() {
    return mName;
  }

  public static AuthMethods fromString(String name) {
    // Only the switch key is lowercased: "PASSWORD" yields password(), but an unknown "Foo" is
    // kept as "Foo" and will not equal unsupported("foo"). A null name throws
    // NullPointerException.
    switch (name.toLowerCase()) {
      case PASSWORD:
        return password();
      case TOKEN:
        return token();
      case TWO_FA:
        return twoFA();
      case SAML:
        return saml();
      case ANONYMOUS:
        return anonymous();
      default:
        return unsupported(name);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    AuthMethods that = (AuthMethods) o;
    return Objects.equals(mName, that.mName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mName);
  }
}
