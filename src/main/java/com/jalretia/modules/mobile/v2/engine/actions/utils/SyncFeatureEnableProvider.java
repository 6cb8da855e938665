package com.jalretia.modules.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.v2.as.ItemType;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Tells whether the folders of a kind are offered to the devices of an account: emails, contacts,
 * calendars and tasks as set on the server, and the folder of emailed contacts as set on the
 * account.
 */
@Singleton
public class SyncFeatureEnableProvider
{
  private static final int EMAILED_CONTACTS_FOLDER = 13;

  private final ConfigProvider mConfigProvider;
  private final Provisioning   mProvisioning;

  @Inject
  public SyncFeatureEnableProvider(ConfigProvider configProvider, Provisioning provisioning)
  {
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
  }

  public boolean isEnabled(Account account, ItemType itemType, int folderId)
  {
    ServerConfig serverConfig = mConfigProvider.getServerConfig();
    switch (itemType)
    {
      case Email:
        return serverConfig.getMobileEmailSyncStatus(mProvisioning.getLocalServer()).isEnabled();
      case Contacts:
        if (folderId == EMAILED_CONTACTS_FOLDER)
        {
          AccountConfig accountConfig = mConfigProvider.getAccountConfig();
          if (!accountConfig.getMobileEmailedContactsSyncStatus(account).isEnabled())
          {
            return false;
          }
        }
        return serverConfig.getMobileContactSyncStatus(mProvisioning.getLocalServer()).isEnabled();
      case Calendar:
        return serverConfig.getMobileCalendarSyncStatus(mProvisioning.getLocalServer()).isEnabled();
      case Tasks:
        return serverConfig.getMobileTaskSyncStatus(mProvisioning.getLocalServer()).isEnabled();
      default:
        return false;
    }
  }
}
