/*
 * Stand-in for the host mail server's ZAL layer: AuthToken, a login token the server hands out:
 * which account, which of its tokens, until when, and the signed text that carries it
 * (see AuthProvider).
 */
package org.openzal.zal;

public class AuthToken
{
  private final String mAccountId;
  private final int mTokenId;
  private final long mExpires;
  private final String mEncoded;

  /*
   * The token is past its end.
   */
  public static class TokenExpired extends RuntimeException
  {
    public TokenExpired(String message)
    {
      super(message);
    }
  }

  AuthToken(String accountId, int tokenId, long expires, String encoded)
  {
    mAccountId = accountId;
    mTokenId = tokenId;
    mExpires = expires;
    mEncoded = encoded;
  }

  public String getAccountId()
  {
    return mAccountId;
  }

  public Integer getZimbraTokenId()
  {
    return mTokenId;
  }

  public long expireTimestamp()
  {
    return mExpires;
  }

  public String getEncoded()
  {
    return mEncoded;
  }
}
