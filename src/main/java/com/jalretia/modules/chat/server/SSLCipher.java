/*
 * Applies to an SSLEngine the mail server's TLS protocols and the cipher suites the provider gives
 * for the passed context.
 */
package com.jalretia.modules.chat.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZimbraSSLContextProvider;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Limits a TLS engine to the protocols and cipher suites the mail server is configured with.
 */
@Singleton
public class SSLCipher
{
  private final ZimbraSSLContextProvider mZimbraSSLContextProvider;

  @Inject
  public SSLCipher(ZimbraSSLContextProvider zimbraSSLContextProvider)
  {
    mZimbraSSLContextProvider = zimbraSSLContextProvider;
  }

  public void setCiphers(SSLContext sslContext, SSLEngine engine)
  {
    try
    {
      // Protocols are set first. If reading them fails, the checked exception becomes an
      // IllegalStateException and the cipher suites are left as the engine had them.
      engine.setEnabledProtocols(mZimbraSSLContextProvider.getMailboxdSslProtocols());
    }
    catch( GeneralSecurityException e )
    {
      throw new IllegalStateException("Unable to read the TLS protocols of the mail server", e);
    }
    engine.setEnabledCipherSuites(mZimbraSSLContextProvider.getSslCiphers(sslContext));
  }
}
