package com.jalretia.modules.core;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.modules.backup.BackupModule;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Clock;

/**
 * Counts the accounts of the directory that the license covers: all of them, those backed up,
 * those with mobile sync and those with team chat. System accounts, system resources and external
 * virtual accounts are never counted; calendar resources only in getTotalBackupsWithResources().
 */
@Singleton
public class CountAccountFromLdap
{
  public static class CountResult
  {
    private int mTotal;
    private int mBackup;
    private int mSync;
    private int mTalk;
    private int mTotalBackupsWithResources;

    public int getTotal()
    {
      return mTotal;
    }

    public int getBackup()
    {
      return mBackup;
    }

    public int getSync()
    {
      return mSync;
    }

    public int getTalk()
    {
      return mTalk;
    }

    public int getTotalBackupsWithResources()
    {
      return mTotalBackupsWithResources;
    }
  }

  private final Provisioning            mProvisioning;
  private final Clock                   mClock;
  private final Provider<AccountConfig> mAccountConfigProvider;
  private final AttributeList           mAttributeList;
  private CountResult                   mLastResult;
  private long                          mLastCountTimestamp;

  @Inject
  public CountAccountFromLdap(
    Provisioning provisioning,
    Clock clock,
    Provider<AccountConfig> accountConfigProvider,
    AttributeList attributeList
  )
  {
    mProvisioning = provisioning;
    mClock = clock;
    mAccountConfigProvider = accountConfigProvider;
    mAttributeList = attributeList;
  }

  /**
   * The count of the whole directory; a count made less than maxAgeMillis ago is reused, so 0
   * always counts again.
   */
  public synchronized CountResult count(long maxAgeMillis)
  {
    long now = mClock.now();
    if (mLastResult != null && now - mLastCountTimestamp < maxAgeMillis)
    {
      return mLastResult;
    }
    mLastResult = count((String) null);
    mLastCountTimestamp = now;
    return mLastResult;
  }

  /**
   * The count of the accounts whose mailbox is on the server.
   */
  public CountResult count(Server server) throws ZimbraException
  {
    return count(server.getServerHostname());
  }

  public synchronized long getLastCountTimestamp()
  {
    return mLastCountTimestamp;
  }

  private CountResult count(String mailHost)
  {
    CountResult result = new CountResult();
    AccountConfig accountConfig = mAccountConfigProvider.get();
    mProvisioning.visitAllAccounts(account -> {
      if (mailHost != null && !mailHost.equalsIgnoreCase(account.getMailHost()))
      {
        return;
      }
      if (account.isIsSystemAccount() || account.isIsSystemResource() || account.isIsExternalVirtualAccount())
      {
        return;
      }
      boolean backup = BackupModule.isBackupEnabled(account);
      if (backup)
      {
        result.mTotalBackupsWithResources++;
      }
      if (account.isCalendarResource())
      {
        return;
      }
      result.mTotal++;
      if (backup)
      {
        result.mBackup++;
      }
      if (account.isFeatureMobileSyncEnabled())
      {
        result.mSync++;
      }
      if (isTalkEnabled(accountConfig, account))
      {
        result.mTalk++;
      }
    });
    return result;
  }

  private boolean isTalkEnabled(AccountConfig accountConfig, Account account)
  {
    Boolean enabled = accountConfig.getValue(account, mAttributeList.teamChatEnabled);
    return enabled != null && enabled;
  }
}
