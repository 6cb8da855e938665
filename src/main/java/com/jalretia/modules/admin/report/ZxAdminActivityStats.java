/*
 * Counts one admin's actions for the monthly report. registerAction is the only method that
 * changes the counts: it updates the totals, the counts per action name and per client address,
 * and the last successful login. The report code reads the counts through the getters. Jackson
 * saves and restores only the annotated private fields, because auto-detection is turned off.
 */
package com.jalretia.modules.admin.report;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.admin.ZxAdminAction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The actions of one admin in a month: totals, counts per action name and per client address,
 * and the last login.
 */
@JsonAutoDetect(
  fieldVisibility = JsonAutoDetect.Visibility.NONE,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ZxAdminActivityStats implements Serializable
{
  @JsonProperty("tot_actions")
  private long    mTotActions = 0;
  @JsonProperty("successful_actions")
  private long    mSuccessfulActions = 0;
  @JsonProperty("unsuccessful_actions")
  private long    mUnsuccessfulActions = 0;
  @JsonProperty("last_login_timestamp")
  private long    mLastLoginTimestamp = 0;
  @JsonProperty("action_count")
  private Map<String,Long> mActionCount = new HashMap<>();
  @JsonProperty("client_action_count")
  private Map<String,Long> mClientActionCount = new HashMap<>();

  /**
   * A successful "Auth" action also moves the last login forward.
   */
  public void registerAction(ZxAdminAction pAction)
  {
    mTotActions ++;
    // registerAction puts each action in exactly one of successful or unsuccessful, so the two sum
    // to tot_actions.
    if(pAction.mOutcome)
    {
      mSuccessfulActions ++;
    }else{
      mUnsuccessfulActions ++;
    }

    Long                                                          lCount;
    // Action names are counted exactly as given, so names that differ only in case get separate
    // entries, even though the Auth check below ignores case.
    lCount = mActionCount.get(pAction.mAction); if(lCount==null) lCount = 0L;
    mActionCount.put(pAction.mAction, lCount + 1);

    lCount = mClientActionCount.get(pAction.clientIP); if(lCount==null) lCount = 0L;
    mClientActionCount.put(pAction.clientIP, lCount + 1);

    // Only a later timestamp moves the last login, so actions registered out of order still leave
    // the latest one.
    if(pAction.mOutcome && pAction.mAction.equalsIgnoreCase(ZxAdminAction.AUTH) && pAction.mTimeStamp>mLastLoginTimestamp)
    {
      mLastLoginTimestamp = pAction.mTimeStamp;
    }
  }

  public long getTotActions()
  {
    return mTotActions;
  }

  public long getSuccessfulActions()
  {
    return mSuccessfulActions;
  }

  public long getUnsuccessfulActions()
  {
    return mUnsuccessfulActions;
  }

  public long getLastLoginTimestamp()
  {
    return mLastLoginTimestamp;
  }

  /**
   * How many times the admin ran the named action, 0 if never.
   */
  public long getActionCount(String action)
  {
    // For example, getActionCount("CreateDomain") returns 0 for an admin who never created a
    // domain, so callers can sum counts without null checks.
    Long count = mActionCount.get(action);
    return count == null ? 0 : count;
  }

  public Map<String,Long> getActionCount()
  {
    return mActionCount;
  }

  public Map<String,Long> getClientActionCount()
  {
    return mClientActionCount;
  }
}
