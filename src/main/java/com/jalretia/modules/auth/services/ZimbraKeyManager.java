/*
 * Supplies the private and public key for the auth module. Both are read lazily from the key store
 * of the SSL context provider under the alias "jetty" and cached in two atomic references. Each
 * getter first calls loadKeys, then throws UnsupportedOperationException if its key is still
 * absent. stop clears both references, so the next call reads the store again. The domain argument
 * is never used, so every domain gets the same pair.
 */
package com.jalretia.modules.auth.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.ZimbraSSLContextProvider;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.services.contracts.IKeyManager;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.concurrent.atomic.AtomicReference;

import org.openzal.zal.Domain;
import org.openzal.zal.Utils;

@Singleton
public class ZimbraKeyManager implements IKeyManager
{
  private final ConfigAccessor            mConfigAccessor;
  private final ZimbraSSLContextProvider  mZimbraSSLContextProvider;
  private       AtomicReference<PrivateKey> mPrivateKey = new AtomicReference<>();
  private       AtomicReference<PublicKey> mPublicKey = new AtomicReference<>();

  @Inject
  public ZimbraKeyManager(
    final ConfigAccessor configAccessor,
    final ZimbraSSLContextProvider zimbraSSLContextProvider
  )
  {
    this.mConfigAccessor = configAccessor;
    this.mZimbraSSLContextProvider = zimbraSSLContextProvider;
  }

  @Override
  public PrivateKey getPrivateKey(final Domain domain)
  {
    loadKeys();

    final PrivateKey privateKey = mPrivateKey.get();
    if (privateKey == null)
    {
      throw new UnsupportedOperationException("Missing Private key");
    }
    return privateKey;
  }

  @Override
  public PublicKey getPublicKey(final Domain domain)
  {
    loadKeys();

    final PublicKey publicKey = mPublicKey.get();
    if (publicKey == null)
    {
      throw new UnsupportedOperationException("Missing Public key");
    }
    return publicKey;
  }

  /**
   * Reads the store only while at least one key is missing, and fills only the missing ones. Any
   * exception, including a null certificate for an absent alias, is logged and swallowed, so the
   * getters see the failure as a null key.
   */
  private void loadKeys()
  {
    final KeyStore keyStore;
    try {
      if(mPublicKey.get() == null || mPrivateKey.get() == null) {
        keyStore = this.mZimbraSSLContextProvider.getKeyStore();
        if(mPublicKey.get() == null)
          this.mPublicKey.set(keyStore.getCertificate("jetty").getPublicKey());
        if(mPrivateKey.get() == null)
          this.mPrivateKey.set((PrivateKey) keyStore.getKey("jetty", this.mConfigAccessor.getKeystorePassword().toCharArray()));
      }
    } catch (Exception e) {
      ZELog.auth.err(Utils.exceptionToString(e));
    }
  }

  /**
   * Nothing is loaded here; the keys are read on the first getter call.
   */
  @Override
  public void start()
    throws ServiceStartException
  {

  }

  @Override
  public void stop() {
    this.mPublicKey.set(null);
    this.mPrivateKey.set(null);
  }
}
