/*
 * Immutable value holding the URL, username and credential of one ICE server, with equality over
 * all three.
 */
package com.jalretia.modules.chat.server;

import java.util.Objects;

/**
 * A STUN or TURN server WebRTC clients may use, with its credentials.
 */
public class IceCandidateConfig
{
  private final String mUrl;
  private final String mUsername;
  private final String mCredential;

  public IceCandidateConfig(String url, String username, String credential)
  {
    mUrl = url;
    mUsername = username;
    mCredential = credential;
  }

  public String getUrl()
  {
    return mUrl;
  }

  public String getUsername()
  {
    return mUsername;
  }

  public String getCredential()
  {
    return mCredential;
  }

  @Override
  public boolean equals(Object o)
  {
    if( this == o ) return true;
    if( o == null || getClass() != o.getClass() ) return false;
    IceCandidateConfig that = (IceCandidateConfig) o;
    // Two configs are equal only when URL, username and credential all match, so the same URL with
    // other credentials is a different entry. The fields are compared with String.equals, so this
    // object's own fields must be non-null.
    return mUrl.equals(that.mUrl) && mUsername.equals(that.mUsername) && mCredential.equals(that.mCredential);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mUrl, mUsername, mCredential);
  }
}
