/*
 * Finds the ZM_AUTH_TOKEN cookie in a servlet cookie array or a Netty cookie set and hands its
 * value to the injected AuthProvider for decoding. Both parse paths pass through decode, which
 * turns a missing cookie into an empty string.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;

import javax.servlet.http.Cookie;

import org.openzal.zal.AuthProvider;
import org.openzal.zal.AuthToken;
import org.openzal.zal.exceptions.AuthTokenException;

/**
 * Reads the mail server's authentication cookie (ZM_AUTH_TOKEN) from servlet or Netty cookies
 * and decodes it through the AuthProvider. A missing cookie is decoded as an empty token, which
 * the provider rejects.
 */
@Singleton
public class AuthTokenParser
{
  private static final String sAuthTokenCookie = "ZM_AUTH_TOKEN";

  private final AuthProvider mAuthProvider;

  @Inject
  public AuthTokenParser(AuthProvider authProvider)
  {
    mAuthProvider = authProvider;
  }

  public boolean hasAuthTokens(Cookie[] cookies)
  {
    // True even when the cookie's value is empty or would fail to decode.
    return findToken(cookies) != null;
  }

  public AuthToken parseCookies(Cookie[] cookies) throws AuthTokenException, AuthToken.TokenExpired
  {
    return decode(findToken(cookies));
  }

  public AuthToken parseCookies(Set<io.netty.handler.codec.http.cookie.Cookie> cookies)
    throws AuthTokenException, AuthToken.TokenExpired
  {
    String token = null;
    if (cookies != null)
    {
      for (io.netty.handler.codec.http.cookie.Cookie cookie : cookies)
      {
        // No early return, so when several cookies share the name, the last one in iteration order
        // is used.
        if (sAuthTokenCookie.equals(cookie.name()))
        {
          token = cookie.value();
        }
      }
    }
    return decode(token);
  }

  private AuthToken decode(String token) throws AuthTokenException, AuthToken.TokenExpired
  {
    // A null token becomes "", so the provider always receives a string.
    return mAuthProvider.decodeAuthToken(token == null ? "" : token);
  }

  /**
   * Returns the first cookie with the name, or null for a null array or no match.
   */
  private static String findToken(Cookie[] cookies)
  {
    if (cookies == null)
    {
      return null;
    }
    for (Cookie cookie : cookies)
    {
      if (sAuthTokenCookie.equals(cookie.getName()))
      {
        return cookie.getValue();
      }
    }
    return null;
  }
}
