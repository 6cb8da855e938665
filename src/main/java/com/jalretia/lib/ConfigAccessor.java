package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openzal.zal.Provisioning;

/**
 * Injectable access to this server's configuration: the key/value settings and server data that
 * ZEConfig holds, and the host's local settings it reads.
 */
@Singleton
public class ConfigAccessor
{
  private static volatile boolean sServerMode = false;

  private final ZEConfig mZEConfig;
  private final Provisioning mProvisioning;

  @Inject
  public ConfigAccessor(ZEConfig zeConfig, Provisioning provisioning)
  {
    mZEConfig = zeConfig;
    mProvisioning = provisioning;
  }

  /**
   * Set by the extension's start once it runs inside the mail server; the command-line tools leave
   * it unset.
   */
  public static void setServerMode(boolean serverMode)
  {
    sServerMode = serverMode;
  }

  public boolean isServerMode()
  {
    return sServerMode;
  }

  public String getCurrentServer()
  {
    return ZEConfig.getCurrentServer();
  }

  public String getCurrentServerId()
  {
    return ZEConfig.getCurrentServerId();
  }

  public String[] getServerList()
  {
    return ZEConfig.getServerList(mProvisioning);
  }

  public boolean isNetwork()
  {
    return ZEConfig.isNetwork();
  }

  public String get(String key, String defValue)
  {
    return ZEConfig.get(key, defValue);
  }

  public void set(@Nonnull String key, @Nullable String value)
  {
    ZEConfig.set(key, value);
  }

  public void flush()
  {
    ZEConfig.flush();
  }

  public String getDefaultMailDestination()
  {
    return mZEConfig.getDefaultMailDestination();
  }

  public String getHostname()
  {
    return mZEConfig.getHostname();
  }

  public String getKeystorePassword()
  {
    return mZEConfig.getKeystorePassword();
  }

  public String getLdapPassword()
  {
    return mZEConfig.getLdapPassword();
  }

  public String getLdapUserDn()
  {
    return mZEConfig.getLdapUserDn();
  }

  /**
   * True when the host's local settings name no blob store class of their own, so the host keeps
   * its default store manager.
   */
  public boolean isDefaultStoreManager()
  {
    String classStore = mZEConfig.getZimbraClassStore();
    return classStore == null || classStore.isEmpty();
  }
}
