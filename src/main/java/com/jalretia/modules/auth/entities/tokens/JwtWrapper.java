package com.jalretia.modules.auth.entities.tokens;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;

/**
 * The verified claims of a token. Claim values travel as strings, so a boolean claim is the text
 * "true" or "false".
 */
public class JwtWrapper {

  private final JwtClaims claims;

  public JwtWrapper(JwtClaims claims) {
    this.claims = claims;
  }

  private interface ClaimReader<T> {
    T read() throws MalformedClaimException;
  }

  /**
   * A claim of the wrong type makes the token unreadable, as IllegalStateException.
   */
  private static <T> T claim(ClaimReader<T> reader) {
    try {
      return reader.read();
    } catch (MalformedClaimException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public String getIssuer() {
    return claim(() -> claims.getIssuer());
  }

  public String getSubject() {
    return claim(() -> claims.getSubject());
  }

  public String getJwtId() {
    return claim(() -> claims.getJwtId());
  }

  /**
   * Seconds since the epoch.
   */
  public long getExpirationTime() {
    return claim(() -> claims.getExpirationTime()).getValue();
  }

  /**
   * Null when the claim is absent.
   */
  public String getClaimStringValue(String name) {
    return claim(() -> claims.getStringClaimValue(name));
  }

  public boolean getClaimBooleanValue(String name, boolean defaultValue) {
    final Object value = claims.getClaimValue(name);
    if (value == null) {
      return defaultValue;
    }
    return Boolean.parseBoolean(value.toString());
  }
}
