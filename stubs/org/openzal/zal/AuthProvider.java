/*
 * Stand-in for the host mail server's ZAL layer: AuthProvider, which hands out and reads login
 * tokens. A token is "<account id>|<token id>|<end in ms>" in URL-safe base64, a dot, and its
 * HMAC-SHA256 under a key made for this process. The ids of an account's valid tokens are kept in
 * its zimbraAuthTokens attribute; a token lives zimbraAuthTokenLifetime (2 days when unset). A token
 * it cannot accept fails with the AuthTokenException that both the ZAL and the server name.
 */
package org.openzal.zal;

import com.zimbra.cs.account.AuthTokenException;
import org.openzal.zal.exceptions.ZimbraException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

public class AuthProvider
{
  private static final byte[] sKey = new byte[32];
  private static final SecureRandom sRandom = new SecureRandom();
  private static final long sDefaultLifetime = 2L * 24L * 3600L * 1000L;

  static
  {
    sRandom.nextBytes(sKey);
  }

  public AuthToken createAuthToken(Account account)
  {
    int tokenId = sRandom.nextInt(Integer.MAX_VALUE);
    long expires = System.currentTimeMillis() + account.getTimeInterval(ProvisioningImp.A_zimbraAuthTokenLifetime, sDefaultLifetime);
    String payload = Base64.getUrlEncoder().withoutPadding()
      .encodeToString((account.getId() + "|" + tokenId + "|" + expires).getBytes(StandardCharsets.UTF_8));
    account.addMultiAttrValue(ProvisioningImp.A_zimbraAuthTokens, String.valueOf(tokenId));
    return new AuthToken(account.getId(), tokenId, expires, payload + "." + sign(payload));
  }

  /*
   * Fails for a token that is not one of ours, whose account is gone or that was invalidated;
   * throws TokenExpired for one past its end.
   */
  public AuthToken decodeAuthToken(String encoded)
  {
    int dot = encoded.indexOf('.');
    if (dot < 0 || !MessageDigest.isEqual(sign(encoded.substring(0, dot)).getBytes(StandardCharsets.UTF_8),
      encoded.substring(dot + 1).getBytes(StandardCharsets.UTF_8)))
    {
      throw new AuthTokenException("invalid auth token");
    }
    String[] parts = new String(Base64.getUrlDecoder().decode(encoded.substring(0, dot)), StandardCharsets.UTF_8).split("\\|");
    if (parts.length != 3)
    {
      throw new AuthTokenException("invalid auth token");
    }
    long expires = Long.parseLong(parts[2]);
    if (expires < System.currentTimeMillis())
    {
      throw new AuthToken.TokenExpired("auth token expired");
    }
    Account account = new ProvisioningImp().getAccountById(parts[0]);
    if (account == null || !account.getMultiAttr(ProvisioningImp.A_zimbraAuthTokens).contains(parts[1]))
    {
      throw new AuthTokenException("auth token no longer valid");
    }
    return new AuthToken(parts[0], Integer.parseInt(parts[1]), expires, encoded);
  }

  public void invalidateAuthToken(Account account, Integer tokenId)
  {
    account.removeMultiAttrValue(ProvisioningImp.A_zimbraAuthTokens, String.valueOf(tokenId));
  }

  private static String sign(String payload)
  {
    try
    {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(sKey, "HmacSHA256"));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }
    catch (GeneralSecurityException e)
    {
      throw new ZimbraException(e);
    }
  }
}
