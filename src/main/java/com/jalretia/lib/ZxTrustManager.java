package com.jalretia.lib;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of the ZELink client: it accepts the servers' certificates as they are, since
 * the peers prove who they are with the preshared key exchanged by ZELinkAuthenticator.
 */
public class ZxTrustManager implements X509TrustManager
{
  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType)
  {
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
  {
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    return new X509Certificate[0];
  }
}
