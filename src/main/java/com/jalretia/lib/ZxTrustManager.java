package com.jalretia.lib;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of the ZELink client and of the contexts of ZimbraSSLContextProvider: a peer's
 * certificate is accepted when the JVM's trust store, or the mail server's own keystore
 * (mailboxd_keystore, each certificate of its chains), vouches for it. The ZELink peers also prove
 * who they are with the preshared key exchanged by ZELinkAuthenticator.
 */
public class ZxTrustManager implements X509TrustManager
{
  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    try
    {
      trustManager(null).checkClientTrusted(chain, authType);
    }
    catch (CertificateException e)
    {
      trustManager(keyStoreCertificates()).checkClientTrusted(chain, authType);
    }
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    try
    {
      trustManager(null).checkServerTrusted(chain, authType);
    }
    catch (CertificateException e)
    {
      trustManager(keyStoreCertificates()).checkServerTrusted(chain, authType);
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    return new X509Certificate[0];
  }

  /**
   * The default trust manager over the given certificates; null: over the JVM's trust store.
   */
  private static X509TrustManager trustManager(KeyStore certificates) throws CertificateException
  {
    try
    {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(certificates);
      return (X509TrustManager) factory.getTrustManagers()[0];
    }
    catch (GeneralSecurityException e)
    {
      throw new CertificateException(e);
    }
  }

  /**
   * The certificates of the mail server's keystore, read at each check (a renewed keystore counts
   * at once).
   */
  private static KeyStore keyStoreCertificates() throws CertificateException
  {
    try
    {
      KeyStore keyStore = new ZimbraSSLContextProvider().getKeyStore();
      KeyStore certificates = KeyStore.getInstance(KeyStore.getDefaultType());
      certificates.load(null, null);
      for (String alias : Collections.list(keyStore.aliases()))
      {
        Certificate[] chain = keyStore.getCertificateChain(alias);
        for (Certificate certificate : chain != null ? chain : new Certificate[]{keyStore.getCertificate(alias)})
        {
          if (certificate != null)
          {
            certificates.setCertificateEntry(alias + "-" + certificates.size(), certificate);
          }
        }
      }
      return certificates;
    }
    catch (GeneralSecurityException | IOException e)
    {
      throw new CertificateException(e);
    }
  }
}
