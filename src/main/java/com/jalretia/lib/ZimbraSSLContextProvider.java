package com.jalretia.lib;

import com.google.inject.Singleton;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.openzal.zal.LocalConfig;

/**
 * TLS contexts built on the mail server's own keystore, whose path and password come from its
 * local configuration (mailboxd_keystore, mailboxd_keystore_password). The peers are trusted as
 * ZxTrustManager does.
 */
@Singleton
public class ZimbraSSLContextProvider
{
  private SSLContext mSSLContext = null;

  /**
   * One shared context, built on first use.
   */
  public synchronized SSLContext get()
  {
    if (mSSLContext == null)
    {
      try
      {
        mSSLContext = createSSLContext();
      }
      catch (GeneralSecurityException | IOException e)
      {
        throw new RuntimeException(e);
      }
    }
    return mSSLContext;
  }

  /**
   * A new context presenting the keystore's key.
   */
  public SSLContext createSSLContext() throws GeneralSecurityException, IOException
  {
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(getKeyStore(), getKeyStorePassword());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{new ZxTrustManager()}, new SecureRandom());
    return context;
  }

  public KeyStore getKeyStore() throws GeneralSecurityException, IOException
  {
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream stream = new FileInputStream(LocalConfig.get("mailboxd_keystore")))
    {
      keyStore.load(stream, getKeyStorePassword());
    }
    return keyStore;
  }

  /**
   * The protocols the runtime enables by default.
   */
  public String[] getMailboxdSslProtocols() throws GeneralSecurityException
  {
    return SSLContext.getDefault().getDefaultSSLParameters().getProtocols();
  }

  /**
   * The cipher suites the context enables by default.
   */
  public String[] getSslCiphers(SSLContext context)
  {
    return context.getDefaultSSLParameters().getCipherSuites();
  }

  private static char[] getKeyStorePassword()
  {
    return LocalConfig.get("mailboxd_keystore_password").toCharArray();
  }
}
