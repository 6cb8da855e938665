/*
 * Tests how AdminReportUpdater completes an admin activity report from the actions registered on
 * it and from quota data. reportWithActions builds a report with two admins' actions and one
 * domain's created account. quotaHandler wraps a given data source in a QuotaUsageDataHandler by
 * overriding the factory's createDataSource. The first test uses a past month: it checks the
 * totals the updater derives, and that the report saved to JSON and read back formats to the same
 * text. The second uses the current month and checks that the domain figures come from the latest
 * snapshot.
 */
package com.jalretia.modules.admin.report;

import com.jalretia.modules.admin.UserQuotaUsage;
import com.jalretia.modules.admin.ZxAdminAction;
import com.jalretia.modules.admin.quotausage.DomainData;
import com.jalretia.modules.admin.quotausage.QUDataSourceFactory;
import com.jalretia.modules.admin.quotausage.QuotaUsageData;
import com.jalretia.modules.admin.quotausage.QuotaUsageDataHandler;
import com.jalretia.modules.admin.quotausage.QuotaUsageDataSource;
import com.jalretia.modules.admin.quotausage.TestDataSource;

import org.junit.jupiter.api.Test;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MonthlyReportTest
{
  private static ZxAdminAction action(String admin, String name, String client, long timestamp)
  {
    return new ZxAdminAction(admin, name, true, client, timestamp);
  }

  /**
   * A report whose actions are registered the way AdminReportFactory registers the month's log.
   */
  private static ZxAdminActivityReport reportWithActions()
  {
    ZxAdminActivityReport report = new ZxAdminActivityReport();
    // Set by hand, as the factory does after finding actions in the month's log.
    report.mHasActions = true;

    ZxAdminActivityStats john = new ZxAdminActivityStats();
    // John's only Auth, so the report's last login is his, at 1000.
    john.registerAction(action("john@example.com", "Auth", "client-1", 1000L));
    john.registerAction(action("john@example.com", "CreateDomain", "client-1", 2000L));
    report.mAdminActivity.put("john@example.com", john);

    ZxAdminActivityStats ann = new ZxAdminActivityStats();
    ZxAdminAction createAccount = action("ann@example.com", "CreateAccount", "client-2", 3000L);
    ann.registerAction(createAccount);
    report.mAdminActivity.put("ann@example.com", ann);

    ZxDomainActivityStats domain = new ZxDomainActivityStats();
    // The same CreateAccount action also counts as an account created in the domain, which gives
    // mTotCreatedAccounts 1.
    domain.registerAccountCreated(createAccount);
    report.mDomainActivity.put("example.com", domain);
    return report;
  }

  private static QuotaUsageDataHandler quotaHandler(Date month, final QuotaUsageDataSource dataSource)
  {
    // An anonymous subclass, so the handler reads the data source passed in rather than one the
    // factory would build.
    return new QuotaUsageDataHandler(new QUDataSourceFactory(QUDataSourceFactory.DataSourceType.TEST, month, null, null)
    {
      @Override
      public QuotaUsageDataSource createDataSource()
      {
        return dataSource;
      }
    }, null);
  }

  @Test
  void monthlyReportIsCompletedAndReadBackFromItsJson() throws Exception
  {
    // February 2020 is a finished month, so the report is not partial.
    Date month = new SimpleDateFormat("MM/yyyy").parse("02/2020");
    ZxAdminActivityReport report = reportWithActions();

    new AdminReportUpdater().updateData(report, month, quotaHandler(month, new TestDataSource(month)), null);

    assertFalse(report.isPartial());
    assertEquals("john@example.com", report.mMostActiveAdmin);
    // john registered 2 actions and ann 1; john's CreateDomain gives mTotCreatedDomains 1.
    assertEquals(2, report.mMostActiveAdminActionCount);
    assertEquals("client-1", report.mMostActiveClientIP);
    assertEquals(1000L, report.mLastLoginTimestamp);
    assertEquals("john@example.com", report.mLastLoginByAccount);
    assertEquals(1, report.mTotCreatedAccounts);
    assertEquals(1, report.mTotCreatedDomains);

    // The factory's collaborators are null because only fromJSONString is called; equal formatted
    // text shows that no reported field is lost in the round trip.
    ZxAdminActivityReport saved = new AdminReportFactory(null, null, null, null).fromJSONString(report.toJSON());
    assertEquals(new AdminReportFormatter(report).buildReportText(), new AdminReportFormatter(saved).buildReportText());
  }

  @Test
  void domainDataComesFromTheLastQuotaSnapshotOfTheMonth() throws Exception
  {
    // The current month has not ended yet, so the report stays partial.
    Date month = new Date();
    TestDataSource dataSource = new TestDataSource(month);
    // An earlier snapshot, one second before, with 1 account and 5 used; the later one, with 3
    // accounts and 7 used, must be the one taken.
    dataSource.appendUserQuotaUsage(new Date(month.getTime() - 1000), new QuotaUsageData(
      Collections.singletonList(new UserQuotaUsage("ann@example.com", "id-ann", 5, 50)),
      Collections.singletonMap("example.com", new DomainData(1, 5, 0, 0, 0, 50, 0, 10))));
    dataSource.appendUserQuotaUsage(month, new QuotaUsageData(
      Collections.singletonList(new UserQuotaUsage("ann@example.com", "id-ann", 7, 50)),
      Collections.singletonMap("example.com", new DomainData(3, 7, 0, 0, 0, 50, 0, 10))));
    ZxAdminActivityReport report = reportWithActions();

    new AdminReportUpdater().updateData(report, month, quotaHandler(month, dataSource), null);

    assertTrue(report.isPartial());
    // 3 comes from the later snapshot's DomainData, not the 1 from the earlier one.
    assertEquals(3, report.mTotAccountNumber);
    ZxDomainActivityStats domain = report.mDomainActivity.get("example.com");
    assertTrue(domain.domainDataAvailable());
    assertEquals(7, domain.getTotUsedSpaceOnDomainLong());
  }
}
