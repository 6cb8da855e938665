/*
 * Renders a ZxAdminActivityReport as plain text in one pass of buildReportText. The output is a
 * title marked partial when the report is, the report-wide totals, one section per admin, one per
 * domain, and finally the servers that were not read. Admins, their action names and domains are
 * sorted alphabetically, so the output does not depend on map iteration order. Every date goes
 * through one DateFormat from DateUtils, and the two helpers turn absent values into "none". The
 * formatter only reads the report.
 */
package com.jalretia.modules.admin.report;

import com.jalretia.utils.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Writes a report as plain text: the totals, then one section per admin and one per domain, both
 * sorted by name.
 */
public class AdminReportFormatter
{
  private final ZxAdminActivityReport mReport;

  public AdminReportFormatter(ZxAdminActivityReport report)
  {
    mReport = report;
  }

  public String buildReportText()
  {
    // One DateFormat is used for every date in the report. DateFormat is not thread-safe, so it
    // stays local to this call.
    DateFormat df = DateUtils.createDateFormat();
    StringBuilder builder = new StringBuilder();

    builder.append("Admin activity report").append(mReport.isPartial() ? " (partial)" : "").append("\n\n");
    // The first and last action timestamps are boxed Longs and may be null. In that case their
    // lines are left out entirely rather than printed as none.
    if (mReport.mFirstActionTimestamp != null)
    {
      builder.append("First action: ").append(df.format(new Date(mReport.mFirstActionTimestamp))).append("\n");
    }
    if (mReport.mLastActionTimestamp != null)
    {
      builder.append("Last action: ").append(df.format(new Date(mReport.mLastActionTimestamp))).append("\n");
    }
    // When the report names no admin, valueOrNone prints none next to the stored count, e.g. "Most
    // active admin: none (0 actions)".
    builder.append("Most active admin: ").append(valueOrNone(mReport.mMostActiveAdmin))
           .append(" (").append(mReport.mMostActiveAdminActionCount).append(" actions)\n");
    builder.append("Most active client address: ").append(valueOrNone(mReport.mMostActiveClientIP))
           .append(" (").append(mReport.mMostActiveClientIPActionCount).append(" actions)\n");
    builder.append("Last login: ").append(formatLogin(df, mReport.mLastLoginTimestamp, mReport.mLastLoginByAccount)).append("\n");
    builder.append("Accounts: ").append(mReport.mTotAccountNumber).append("\n");
    builder.append("Created accounts: ").append(mReport.mTotCreatedAccounts).append("\n");
    builder.append("Deleted accounts: ").append(mReport.mTotDeletedAccounts).append("\n");
    builder.append("Created domains: ").append(mReport.mTotCreatedDomains).append("\n");
    builder.append("Deleted domains: ").append(mReport.mTotDeletedDomains).append("\n");
    builder.append("Created distribution lists: ").append(mReport.mTotCreatedDistributionLists).append("\n");
    builder.append("Deleted distribution lists: ").append(mReport.mTotDeletedDistributionLists).append("\n");

    List<String> admins = new ArrayList<String>(mReport.mAdminActivity.keySet());
    Collections.sort(admins);
    for (String admin : admins)
    {
      ZxAdminActivityStats stats = mReport.mAdminActivity.get(admin);
      builder.append("\nAdmin ").append(admin).append("\n");
      builder.append("  Actions: ").append(stats.getTotActions())
             .append(" (successful ").append(stats.getSuccessfulActions())
             .append(", unsuccessful ").append(stats.getUnsuccessfulActions()).append(")\n");
      // Each admin's last login is attributed to that admin, because the admin stats hold only a
      // timestamp.
      builder.append("  Last login: ").append(formatLogin(df, stats.getLastLoginTimestamp(), admin)).append("\n");
      List<String> actions = new ArrayList<String>(stats.getActionCount().keySet());
      Collections.sort(actions);
      for (String action : actions)
      {
        // Prints one line per action name the admin used, e.g. "  CreateAccount: 3". Names absent
        // from the map never appear.
        builder.append("  ").append(action).append(": ").append(stats.getActionCount(action)).append("\n");
      }
    }

    List<String> domains = new ArrayList<String>(mReport.mDomainActivity.keySet());
    Collections.sort(domains);
    for (String domain : domains)
    {
      ZxDomainActivityStats stats = mReport.mDomainActivity.get(domain);
      builder.append("\nDomain ").append(domain).append("\n");
      builder.append("  Actions: successful ").append(stats.getSuccessfulActions())
             .append(", unsuccessful ").append(stats.getUnsuccessfulActions()).append("\n");
      builder.append("  Last login: ").append(formatLogin(df, stats.getLastLoginTimestamp(), stats.getLastLoginByAccount())).append("\n");
      builder.append("  Most active admin: ").append(valueOrNone(stats.getMostActiveAdmin()))
             .append(" (").append(stats.getMostActiveAdminActionCount()).append(" actions)\n");
      builder.append("  Most active client address: ").append(valueOrNone(stats.getMostActiveClient()))
             .append(" (").append(stats.getMostActiveClientActionCount()).append(" actions)\n");
      builder.append("  Created accounts: ").append(stats.getTotCreatedAccounts()).append("\n");
      builder.append("  Deleted accounts: ").append(stats.getTotDeletedAccounts()).append("\n");
      builder.append("  Renamed accounts: ").append(stats.getTotRenamedAccounts()).append("\n");
      builder.append("  Created distribution lists: ").append(stats.getTotCreatedDistributionLists()).append("\n");
      builder.append("  Deleted distribution lists: ").append(stats.getTotDeletedDistributionLists()).append("\n");
      builder.append("  Renamed distribution lists: ").append(stats.getTotRenamedDistributionLists()).append("\n");
      // The seven quota lines are printed only when the domain's stats report domain data as
      // available.
      if (stats.domainDataAvailable())
      {
        builder.append("  Accounts: ").append(stats.getTotAccountsOnDomain())
               .append(" (max ").append(stats.getMaxAccountsOnDomain()).append(")\n");
        builder.append("  Calendar resources: ").append(stats.getCalendarResourceCount()).append("\n");
        builder.append("  System resources: ").append(stats.getSystemResourceCount()).append("\n");
        builder.append("  Accounts with unlimited space: ").append(stats.getTotAccountsWithUnlimitedSpace()).append("\n");
        builder.append("  Used space: ").append(stats.getTotUsedSpaceOnDomain()).append("\n");
        builder.append("  Used space by unlimited accounts: ").append(stats.getTotUsedSpaceOnDomainByUnlimitedUsers()).append("\n");
        builder.append("  Available space: ").append(stats.getTotAvailableSpaceOnDomain()).append("\n");
      }
    }

    // The line appears only when at least one server was not read, and the set prints in its own
    // toString form, e.g. "[a, b]".
    if (!mReport.getMissingServerList().isEmpty())
    {
      builder.append("\nServers not read: ").append(mReport.getMissingServerList()).append("\n");
    }
    return builder.toString();
  }

  private static String formatLogin(DateFormat df, long timestamp, String account)
  {
    // A zero or negative timestamp means no login was recorded, since the stats start at 0, so
    // none is printed instead of a 1970 date.
    if (timestamp <= 0)
    {
      return "none";
    }
    // Otherwise the result reads "<formatted date> by <account>".
    return df.format(new Date(timestamp)) + " by " + account;
  }

  private static String valueOrNone(String value)
  {
    return value == null ? "none" : value;
  }
}
