/*
 * Fills in the derived parts of a ZxAdminActivityReport once its per-admin and per-domain actions
 * are registered. updateData reads the last quota snapshot, sums its account counts into the
 * report and hands each domain's stats its users and DomainData. It then calls computeTotals to
 * rebuild the report-wide maxima and sums. filterReportForDelegatedAdmin narrows a report to one
 * delegated admin's domains and reruns computeTotals, so the totals describe only what the report
 * still holds. Both public methods change the report in place.
 */
package com.jalretia.modules.admin.report;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.admin.UserQuotaUsage;
import com.jalretia.modules.admin.ZxAdminUtils;
import com.jalretia.modules.admin.ZxDelegationSettings;
import com.jalretia.modules.admin.ZxDomainAdminPrivilege;
import com.jalretia.modules.admin.quotausage.DomainData;
import com.jalretia.modules.admin.quotausage.QuotaUsageData;
import com.jalretia.modules.admin.quotausage.QuotaUsageDataHandler;
import com.jalretia.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Completes a report whose actions are registered: the totals over admins and domains, and the
 * quota data of each domain from the last quota snapshot of the month.
 */
public class AdminReportUpdater
{
  public void updateData(
    ZxAdminActivityReport report,
    Date month,
    QuotaUsageDataHandler quotaUsageDataHandler,
    ConfigAccessor configAccessor)
  {
    // A report for the current month is marked partial.
    report.mPartial = DateUtils.sameMonth(month, new Date());

    QuotaUsageData quotaUsageData = null;
    try
    {
      // A failure to read the snapshot is only logged. The report is still built, with a zero
      // account total and no domain quota data.
      quotaUsageData = quotaUsageDataHandler.readLastUserQuotaUsageAndDomainDataFromFile();
    }
    catch (Exception e)
    {
      ZELog.admin.warn("Unable to read quota usage data: " + ZEUtils.exceptionToString(e));
    }

    report.mTotAccountNumber = 0;
    if (quotaUsageData != null)
    {
      for (DomainData domainData : quotaUsageData.domainData.values())
      {
        // The account total sums every domain in the snapshot, not only the domains with activity
        // in the report.
        report.mTotAccountNumber += domainData.totAccountsOnDomain;
      }
    }

    for (String domainName : report.mDomainActivity.keySet())
    {
      ZxDomainActivityStats domainStats = report.mDomainActivity.get(domainName);
      // Domains absent from the snapshot, or every domain when the snapshot could not be read, get
      // null users and null data.
      if (quotaUsageData == null || !quotaUsageData.domainData.containsKey(domainName))
      {
        domainStats.updateData(null, null);
        continue;
      }
      List<UserQuotaUsage> domainUsers = new ArrayList<UserQuotaUsage>();
      for (UserQuotaUsage userQuotaUsage : quotaUsageData.quotaUsageList)
      {
        // Users are matched to a domain by the domain part of their name, ignoring case. The full
        // user list is scanned once per domain.
        if (domainName.equalsIgnoreCase(ZxAdminUtils.getDomainNameFromAccountName(userQuotaUsage.getName())))
        {
          domainUsers.add(userQuotaUsage);
        }
      }
      domainStats.updateData(domainUsers, quotaUsageData.domainData.get(domainName));
    }

    computeTotals(report);
  }

  /**
   * Keeps only the domains the admin administers, and the admins of those domains, then computes
   * the totals again from what is left.
   */
  public void filterReportForDelegatedAdmin(
    ZxAdminActivityReport report,
    ZxDelegationSettings delegationSettings,
    Account admin,
    Provisioning provisioning)
  {
    Set<String> administeredDomains = new HashSet<String>();
    for (ZxDomainAdminPrivilege row : delegationSettings.settingList)
    {
      if (row.admin.getId().equals(admin.getId()))
      {
        // Domain names are lower-cased here and again on lookup below, so the match ignores case.
        administeredDomains.add(row.domain.getName().toLowerCase());
      }
    }

    Map<String, ZxDomainActivityStats> domainActivity = new HashMap<String, ZxDomainActivityStats>();
    // The account total is rebuilt from the kept domains only, replacing the snapshot-wide sum set
    // by updateData.
    report.mTotAccountNumber = 0;
    for (String domainName : report.mDomainActivity.keySet())
    {
      if (administeredDomains.contains(domainName.toLowerCase()))
      {
        ZxDomainActivityStats domainStats = report.mDomainActivity.get(domainName);
        domainActivity.put(domainName, domainStats);
        report.mTotAccountNumber += domainStats.getTotAccountsOnDomain();
      }
    }
    report.mDomainActivity = domainActivity;

    Map<String, ZxAdminActivityStats> adminActivity = new HashMap<String, ZxAdminActivityStats>();
    // Admins are kept by the domain of their own account name, not by the domains they acted on.
    // An admin whose domain resolves to null is dropped.
    for (String adminName : report.mAdminActivity.keySet())
    {
      String domainName = ZxAdminUtils.getDomainNameFromAccountName(adminName);
      if (domainName != null && administeredDomains.contains(domainName.toLowerCase()))
      {
        adminActivity.put(adminName, report.mAdminActivity.get(adminName));
      }
    }
    report.mAdminActivity = adminActivity;

    computeTotals(report);
  }

  /**
   * Most active admin and client address, last login and created/deleted totals, from the admin
   * and domain stats of the report.
   */
  private void computeTotals(ZxAdminActivityReport report)
  {
    // Every total is reset first, so the method can be rerun, as filterReportForDelegatedAdmin
    // does, without adding to old values.
    report.mMostActiveAdmin = null;
    report.mMostActiveAdminActionCount = 0;
    report.mLastLoginTimestamp = 0;
    report.mLastLoginByAccount = null;
    report.mTotCreatedDomains = 0;
    report.mTotDeletedDomains = 0;
    Map<String, Long> clientActionCount = new HashMap<String, Long>();
    for (String adminName : report.mAdminActivity.keySet())
    {
      ZxAdminActivityStats adminStats = report.mAdminActivity.get(adminName);
      // The comparison is strictly greater, so the first admin met wins a tie, and an admin with 0
      // actions never wins, which leaves the name null.
      if (adminStats.getTotActions() > report.mMostActiveAdminActionCount)
      {
        report.mMostActiveAdminActionCount = adminStats.getTotActions();
        report.mMostActiveAdmin = adminName;
      }
      if (adminStats.getLastLoginTimestamp() > report.mLastLoginTimestamp)
      {
        report.mLastLoginTimestamp = adminStats.getLastLoginTimestamp();
        report.mLastLoginByAccount = adminName;
      }
      report.mTotCreatedDomains += adminStats.getActionCount("CreateDomain");
      report.mTotDeletedDomains += adminStats.getActionCount("DeleteDomain");
      // Client addresses are merged across admins. For example, 3 actions from one address by
      // admin A and 2 by admin B count as 5.
      for (Map.Entry<String, Long> entry : adminStats.getClientActionCount().entrySet())
      {
        Long count = clientActionCount.get(entry.getKey());
        clientActionCount.put(entry.getKey(), (count == null ? 0 : count) + entry.getValue());
      }
    }

    report.mMostActiveClientIP = null;
    report.mMostActiveClientIPActionCount = 0;
    for (Map.Entry<String, Long> entry : clientActionCount.entrySet())
    {
      if (entry.getValue() > report.mMostActiveClientIPActionCount)
      {
        report.mMostActiveClientIPActionCount = entry.getValue();
        report.mMostActiveClientIP = entry.getKey();
      }
    }

    // Account and distribution-list totals come from the domain stats. The domain totals above
    // come from the admins' CreateDomain and DeleteDomain counts.
    report.mTotCreatedAccounts = 0;
    report.mTotDeletedAccounts = 0;
    report.mTotCreatedDistributionLists = 0;
    report.mTotDeletedDistributionLists = 0;
    for (ZxDomainActivityStats domainStats : report.mDomainActivity.values())
    {
      report.mTotCreatedAccounts += domainStats.getTotCreatedAccounts();
      report.mTotDeletedAccounts += domainStats.getTotDeletedAccounts();
      report.mTotCreatedDistributionLists += domainStats.getTotCreatedDistributionLists();
      report.mTotDeletedDistributionLists += domainStats.getTotDeletedDistributionLists();
    }
  }
}
