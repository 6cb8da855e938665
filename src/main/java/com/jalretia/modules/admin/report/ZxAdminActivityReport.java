package com.jalretia.modules.admin.report;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalretia.lib.json.KindObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The admin activity of a month: totals over all admins and domains, the stats of each admin and
 * of each domain, and the servers whose logs could not be read or held none. It is saved on every
 * server as JSON, in the month's ".report" file.
 */
@JsonAutoDetect(
  fieldVisibility = JsonAutoDetect.Visibility.NONE,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ZxAdminActivityReport implements Serializable
{
  @JsonProperty("most_active_admin")
  String  mMostActiveAdmin = null;
  @JsonProperty("most_active_admin_action_count")
  long    mMostActiveAdminActionCount = 0;
  @JsonProperty("last_login_timestamp")
  long    mLastLoginTimestamp = 0;
  @JsonProperty("last_login_by_account")
  String  mLastLoginByAccount = null;
  @JsonProperty("tot_created_accounts")
  long    mTotCreatedAccounts = 0;
  @JsonProperty("tot_deleted_accounts")
  long    mTotDeletedAccounts = 0;
  @JsonProperty("tot_created_domains")
  long    mTotCreatedDomains = 0;
  @JsonProperty("tot_deleted_domains")
  long    mTotDeletedDomains = 0;
  @JsonProperty("tot_created_distribution_lists")
  long    mTotCreatedDistributionLists = 0;
  @JsonProperty("tot_deleted_distribution_lists")
  long    mTotDeletedDistributionLists = 0;
  @JsonProperty("most_active_client_ip_action_count")
  long    mMostActiveClientIPActionCount = 0;
  @JsonProperty("most_active_client_ip")
  String  mMostActiveClientIP = null;
  @JsonProperty("first_action_timestamp")
  Long    mFirstActionTimestamp = null;
  @JsonProperty("last_action_timestamp")
  Long    mLastActionTimestamp = null;
  @JsonProperty("tot_account_number")
  long    mTotAccountNumber = 0;
  @JsonProperty("has_actions")
  boolean mHasActions = false;
  @JsonProperty("partial")
  boolean mPartial = false;

  @JsonProperty("admin_activity")
  Map<String, ZxAdminActivityStats>  mAdminActivity = new HashMap<>();
  @JsonProperty("domain_activity")
  Map<String, ZxDomainActivityStats> mDomainActivity = new HashMap<>();
  @JsonProperty("missing_servers")
  Set<String> mMissingServerList = new HashSet<>();
  @JsonProperty("empty_servers")
  Set<String> mEmptyServerList = new HashSet<>();
  @JsonProperty("notified_admins")
  Set<String> mNotifiedAdmins = new HashSet<>();

  public boolean hasActions()
  {
    return mHasActions;
  }

  /**
   * True for a report of the current month, built before the month ended.
   */
  public boolean isPartial()
  {
    return mPartial;
  }

  public Set<String> getMissingServerList()
  {
    return mMissingServerList;
  }

  public Set<String> getEmptyServerList()
  {
    return mEmptyServerList;
  }

  /**
   * The delegated admins that already received this report filtered for their domains.
   */
  public Set<String> getNotifiedAdmins()
  {
    return mNotifiedAdmins;
  }

  public void addNotifiedAdmin(String admin)
  {
    mNotifiedAdmins.add(admin);
  }

  public String toJSON() throws JsonProcessingException
  {
    return new KindObjectMapper().writer().writeValueAsString(this);
  }
}
