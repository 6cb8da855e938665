/*
 * Accumulates one domain's administrative activity and quota figures for a report. It is
 * serialized to JSON only through its @JsonProperty fields. Each register method counts one
 * ZxAdminAction: registerAction tallies it per client IP, per admin and by outcome, and the public
 * method then adds a type-specific total or tracks the latest login. updateData must run after the
 * registrations to turn those tallies into the most-active client and admin, and it copies the
 * domain's space and account figures from DomainData. The getters expose raw longs, or display
 * strings in which 0 or a negative value shows as Unlimited, depending on the getter.
 */
package com.jalretia.modules.admin.report;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.admin.UserQuotaUsage;
import com.jalretia.modules.admin.ZxAdminAction;
import com.jalretia.modules.admin.quotausage.DomainData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

@JsonAutoDetect(
  fieldVisibility = JsonAutoDetect.Visibility.NONE,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ZxDomainActivityStats implements Serializable
{

  /**
   * Starts at 0, so the first login with a positive timestamp replaces it; until a login is
   * registered it stays 0 and the account stays null.
   */
  @JsonProperty("last_successful_login_timestamp")
  private Long    mLastSuccessfulLoginTimestamp = 0L;
  @JsonProperty("last_successful_login_by_account")
  private String  mLastSuccessfulLoginByAccount = null;
  /**
   * The totals are boxed Long but start at 0L, so the ++ in the register methods and the unboxing
   * getters never meet null.
   */
  @JsonProperty("tot_created_accounts")
  private Long    mTotCreatedAccounts = 0L;
  @JsonProperty("tot_deleted_accounts")
  private Long    mTotDeletedAccounts = 0L;
  @JsonProperty("tot_renamed_accounts")
  private Long    mTotRenamedAccounts = 0L;
  @JsonProperty("tot_created_distribution_lists")
  private Long    mTotCreatedDistributionLists = 0L;
  @JsonProperty("tot_deleted_distribution_lists")
  private Long    mTotDeletedDistributionLists = 0L;
  @JsonProperty("tot_renamed_distribution_lists")
  private Long    mTotRenamedDistributionLists = 0L;
  /**
   * The most-active fields are only derived in updateData from the two count maps, so between
   * registrations and the next updateData they lag behind the maps.
   */
  @JsonProperty("most_active_client_action_count")
  private long    mMostActiveClientActionCount = 0;
  @JsonProperty("most_active_client")
  private String  mMostActiveClient = null;
  @JsonProperty("most_active_admin_action_count")
  private long    mMostActiveAdminActionCount = 0;
  @JsonProperty("most_active_admin")
  private String  mMostActiveAdmin = null;
  @JsonProperty("successful_actions")
  private long    mSuccessfulActions = 0;
  @JsonProperty("unsuccessful_actions")
  private long    mUnsuccessfulActions = 0;
  /**
   * Space fields hold values copied from DomainData; the display getters treat 0 available space
   * and negative used space as Unlimited.
   */
  @JsonProperty("tot_used_space_on_domain")
  private long    mTotUsedSpaceOnDomain = 0;
  @JsonProperty("tot_used_space_on_domain_by_unlimited_users")
  private long    mTotUsedSpaceOnDomainByUnlimitedUsers = 0;
  @JsonProperty("tot_available_space_on_domain")
  private long    mTotAvailableSpaceOnDomain = 0;
  @JsonProperty("tot_accounts_with_unlimited_space")
  private long    mTotAccountsWithUnlimitedSpace = 0;
  @JsonProperty("tot_accounts_on_domain")
  private long    mTotAccountsOnDomain = 0;
  @JsonProperty("max_accounts_on_domain")
  private long    mMaxAccountsOnDomain = 0;
  @JsonProperty("calendar_resources")
  private long    mCalendarResources = 0;
  @JsonProperty("system_resources")
  private long    mSystemResources = 0;
  /**
   * Set true by updateData only when both of its arguments are non-null, unless
   * setDomainDataComputed changes it later.
   */
  @JsonProperty("domain_data_computed")
  private boolean mDomainDataComputed = false;

  /**
   * Keyed by client IP and by admin name; entries are only added or incremented, never removed, so
   * counts grow for the life of the object, and a null key is kept as its own entry as HashMap
   * allows.
   */
  @JsonProperty("client_action_count")
  private Map<String,Long> mClientActionCount = new HashMap<>();
  @JsonProperty("admin_action_count")
  private Map<String,Long> mAdminActionCount = new HashMap<>();


  /**
   * Counts the login like any other action, then keeps the newest timestamp; the strict > means an
   * equal timestamp does not replace the recorded account, e.g. logins at 100 by a, 200 by b, then
   * 150 by c leave 200 and b.
   */
  public void registerSuccessfulLogin(ZxAdminAction pAction)
  {
    registerAction(pAction);
    if(pAction.mTimeStamp>mLastSuccessfulLoginTimestamp)
    {
      mLastSuccessfulLoginTimestamp = pAction.mTimeStamp;
      mLastSuccessfulLoginByAccount = pAction.mAdmin;
    }
  }

  /**
   * Each register method below follows the same order: registerAction first for the shared
   * per-client, per-admin and outcome tallies, then one type-specific total.
   */
  public void registerAccountCreated(ZxAdminAction pAction)
  {
    registerAction(pAction);
    mTotCreatedAccounts ++;
  }

  public void registerAccountDeleted(ZxAdminAction pAction)
  {
    registerAction(pAction);
    mTotDeletedAccounts ++;
  }

  public void registerDistributionListCreated(ZxAdminAction pAction)
  {
    registerAction(pAction);
    mTotCreatedDistributionLists ++;
  }

  public void registerDistributionListDeleted(ZxAdminAction pAction)
  {
    registerAction(pAction);
    mTotDeletedDistributionLists ++;
  }

  public void registerAccountRenamed(ZxAdminAction pAction)
  {
    registerAction(pAction);
    mTotRenamedAccounts ++;
  }

  public void registerDistributionListRenamed(ZxAdminAction pAction)
  {
    registerAction(pAction);
    mTotRenamedDistributionLists ++;
  }

  /**
   * Read-increment-write on each map, with a missing key starting at 0, so a second action from
   * the same IP turns its entry from 1 to 2; each action also lands in exactly one of the
   * successful or unsuccessful totals according to mOutcome.
   */
  private void registerAction(ZxAdminAction pAction)
  {
    Long                                                          lCount;
    lCount = mClientActionCount.get(pAction.clientIP); if(lCount==null) lCount = 0L;
    lCount ++;
    mClientActionCount.put(pAction.clientIP, lCount);

    lCount = mAdminActionCount.get(pAction.mAdmin); if(lCount==null) lCount = 0L;
    lCount ++;
    mAdminActionCount.put(pAction.mAdmin, lCount);
    if(pAction.mOutcome)
    {
      mSuccessfulActions ++;
    }else{
      mUnsuccessfulActions ++;
    }
  }

  public void setDomainDataComputed(boolean pData)
  {
    mDomainDataComputed = pData;
  }

  public long getTotCreatedAccounts()
  {
    return mTotCreatedAccounts;
  }

  public long getLastLoginTimestamp()
  {
    return mLastSuccessfulLoginTimestamp;
  }

  public String getLastLoginByAccount()
  {
    return mLastSuccessfulLoginByAccount;
  }

  public long getTotDeletedAccounts()
  {
    return mTotDeletedAccounts;
  }

  public long getTotRenamedAccounts()
  {
    return mTotRenamedAccounts;
  }

  public long getTotCreatedDistributionLists()
  {
    return mTotCreatedDistributionLists;
  }

  public long getTotDeletedDistributionLists()
  {
    return mTotDeletedDistributionLists;
  }

  public long getTotRenamedDistributionLists()
  {
    return mTotRenamedDistributionLists;
  }

  public long getMostActiveClientActionCount()
  {
    return mMostActiveClientActionCount;
  }

  public String getMostActiveClient()
  {
    return mMostActiveClient;
  }

  public long getSuccessfulActions()
  {
    return mSuccessfulActions;
  }

  public long getUnsuccessfulActions()
  {
    return mUnsuccessfulActions;
  }

  public long getMostActiveAdminActionCount()
  {
    return mMostActiveAdminActionCount;
  }

  public String getMostActiveAdmin()
  {
    return mMostActiveAdmin;
  }

  public long getTotAvailableSpaceOnDomainLong()
  {
    return mTotAvailableSpaceOnDomain;
  }
  
  /**
   * 0 reads as Unlimited; otherwise FileUtils.byteCountToDisplaySize rounds down to the largest
   * whole unit, so 1610612736 bytes shows as "1 GB". After an updateData with null input this
   * field is 0, so it also shows Unlimited.
   */
  public String getTotAvailableSpaceOnDomain()
  {
    if( mTotAvailableSpaceOnDomain==0 )
      return "Unlimited";
    return FileUtils.byteCountToDisplaySize(mTotAvailableSpaceOnDomain);
  }
  
  public long getTotAccountsWithUnlimitedSpace()
  {
    return mTotAccountsWithUnlimitedSpace;
  }

  /**
   * Works in a fixed order: reset the fields it owns, mark the data computed, scan both count
   * maps, and only then check its inputs, so the most-active results are refreshed even when
   * pUserLst or pDomainData is null; pUserLst is only null-checked, not read.
   */
  public void updateData(List<UserQuotaUsage> pUserLst, DomainData pDomainData)
  {
    // mTotAccountsOnDomain, mTotUsedSpaceOnDomain and mMaxAccountsOnDomain are not reset here and
    // keep their earlier values when the inputs are null.
    mMostActiveClientActionCount = 0;
    mMostActiveAdminActionCount = 0;
    mSystemResources = 0;
    mTotAccountsWithUnlimitedSpace = 0;
    mTotUsedSpaceOnDomainByUnlimitedUsers = 0;
    mCalendarResources = 0;
    mTotAvailableSpaceOnDomain = 0;

    mDomainDataComputed = true;

    Long                                      lCount;
    // Strict > keeps the first maximum met, and HashMap order is unspecified, so a tie picks an
    // arbitrary key; {ip1=3, ip2=5} yields 5 and ip2. Because the maps only grow and counts start
    // at 1, a non-empty map always overwrites the previous name.
    for(String lClient:mClientActionCount.keySet())
    {
      lCount = mClientActionCount.get(lClient);
      if(lCount>mMostActiveClientActionCount)
      {
        mMostActiveClientActionCount = lCount;
        mMostActiveClient = lClient;
      }
    }
    for(String lAdmin:mAdminActionCount.keySet())
    {
      lCount = mAdminActionCount.get(lAdmin);
      if(lCount>mMostActiveAdminActionCount)
      {
        mMostActiveAdminActionCount = lCount;
        mMostActiveAdmin = lAdmin;
      }
    }

    // On missing input the flag is cleared again, leaving the reset fields at 0 and the other
    // domain figures as they were.
    if( (pUserLst==null)||(pDomainData==null) )
    {   
      mDomainDataComputed = false;
      return;   
    }

    // Values are copied without checks, so the signs that the display getters read as Unlimited
    // pass through unchanged.
    mTotAccountsOnDomain = pDomainData.totAccountsOnDomain;
    mTotUsedSpaceOnDomain = pDomainData.totUsedSpaceOnDomain;
    mSystemResources = pDomainData.systemResources;
    mCalendarResources = pDomainData.calendarResources;
    mTotAccountsWithUnlimitedSpace = pDomainData.totAccountsWithUnlimitedSpace;
    mTotAvailableSpaceOnDomain = pDomainData.totAvailableSpaceOnDomain;
    mTotUsedSpaceOnDomainByUnlimitedUsers = pDomainData.totUsedSpaceOnDomainByUnlimitedUsers;
    mMaxAccountsOnDomain = pDomainData.maxAccountsOnDomain;
  }

  public long getTotUsedSpaceOnDomainLong()
  {
    return mTotUsedSpaceOnDomain;
  }
  
  /**
   * Only a negative value reads as Unlimited; 0 falls through and is formatted as "0 bytes".
   */
  public String getTotUsedSpaceOnDomain()
  {
    if( mTotUsedSpaceOnDomain<0 )
      return "Unlimited";
    return FileUtils.byteCountToDisplaySize(mTotUsedSpaceOnDomain);
  }
  
  public long getTotAccountsOnDomain()
  {
    return mTotAccountsOnDomain;
  }
  
  /**
   * Negative means Unlimited; otherwise the plain decimal count, e.g. 250 gives "250".
   */
  public String getMaxAccountsOnDomain()
  {
    if( mMaxAccountsOnDomain<0 )
      return "Unlimited";
    return mMaxAccountsOnDomain+"";
  }

  public long getTotUsedSpaceOnDomainByUnlimitedUsersLong()
  {
    return mTotUsedSpaceOnDomainByUnlimitedUsers;
  }

  /**
   * Unlike the other space getters there is no Unlimited case; every value, including 0, is
   * formatted.
   */
  public String getTotUsedSpaceOnDomainByUnlimitedUsers()
  {
    return FileUtils.byteCountToDisplaySize(mTotUsedSpaceOnDomainByUnlimitedUsers);
  }

  public long getCalendarResourceCount()
  {
    return mCalendarResources;
  }
  
  public long getSystemResourceCount()
  {
    return mSystemResources;
  }
  
  /**
   * Returns the same flag as getDomainDataComputed: true only after an updateData with both
   * arguments non-null, unless setDomainDataComputed changed it.
   */
  public boolean domainDataAvailable()
  {
    return mDomainDataComputed;
  }
  
  public boolean getDomainDataComputed()
  {
    return mDomainDataComputed;
  }
  
  public long getMaxAccountsOnDomainLong()
  {
    return mMaxAccountsOnDomain;
  }
}
