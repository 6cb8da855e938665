/*
 * Produces monthly admin activity reports: actions from the activity logger are folded into a
 * ZxAdminActivityReport by addLogResults and registerAction, and an AdminReportUpdater then adds
 * quota data. createCompleteReport chooses among reading the month's JSON report file from the
 * local admin log path, extending a stored report that still lists missing servers, rebuilding it,
 * or stopping because another server already has one. A JVM-wide one-permit semaphore lets only
 * one such call run at a time. Other servers are queried and sent reports over link streams
 * carrying JSON requests.
 */
package com.jalretia.modules.admin.report;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ReportAlreadyBeingGeneratedError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxEmptyReportException;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.json.KindObjectMapper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.admin.FilterLogResult;
import com.jalretia.modules.admin.ZxAdminAction;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.admin.ZxAdminUtils;
import com.jalretia.modules.admin.quotausage.QuotaUsageDataHandler;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.Semaphore;

import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class AdminReportFactory
{
  private final ServerConfig      mServerConfig;
  private final Provisioning      mProvisioning;
  /**
   * When set by activateTestMode, getReportPath returns null and createCompleteReport builds every
   * report in memory without touching report files.
   */
  private       boolean           mIsTesting        = false;
  private final ConfigAccessor    mConfigAccessor;
  private final ZEClientHelper    mClientHelper;
  /**
   * One reader bound to ZxAdminActivityReport, shared by all instances; Jackson ObjectReader
   * instances are immutable and can be used from several threads.
   */
  private static final ObjectReader sJsonReader =
    new KindObjectMapper().reader(ZxAdminActivityReport.class);

  @Inject
  public AdminReportFactory(
    ConfigAccessor configAccessor,
    ZEClientHelper clientHelper,
    Provisioning provisioning,
    ServerConfig serverConfig)
  {
    mServerConfig      = serverConfig;
    mProvisioning      = provisioning;
    mConfigAccessor    = configAccessor;
    mClientHelper      = clientHelper;
  }

  public void activateTestMode()
  {
    mIsTesting = true;
  }

  public ZxAdminActivityReport fromJSONString(String json) throws IOException
  {
    return sJsonReader.readValue(json);
  }

  public ZxAdminActivityReport fromJSONFile(File file) throws IOException, JSONException
  {
    return sJsonReader.<ZxAdminActivityReport>readValue(file);
  }

  /**
   * Copies each field into a new report. The activity maps and server sets are filled with putAll
   * and addAll, so adding or removing entries in the copy leaves the original's containers alone,
   * while the stats objects inside stay shared by both.
   */
  public ZxAdminActivityReport copyReport(ZxAdminActivityReport originalReport)
  {
    ZxAdminActivityReport newReport = new ZxAdminActivityReport();
    newReport.mMostActiveAdmin            = originalReport.mMostActiveAdmin;
    newReport.mMostActiveAdminActionCount = originalReport.mMostActiveAdminActionCount;
    newReport.mLastLoginTimestamp         = originalReport.mLastLoginTimestamp;
    newReport.mLastLoginByAccount         = originalReport.mLastLoginByAccount;
    newReport.mTotCreatedAccounts         = originalReport.mTotCreatedAccounts;
    newReport.mTotDeletedAccounts         = originalReport.mTotDeletedAccounts;
    newReport.mTotCreatedDomains          = originalReport.mTotCreatedDomains;
    newReport.mTotDeletedDomains          = originalReport.mTotDeletedDomains;
    newReport.mTotCreatedDistributionLists = originalReport.mTotCreatedDistributionLists;
    newReport.mTotDeletedDistributionLists = originalReport.mTotDeletedDistributionLists;
    newReport.mMostActiveClientIPActionCount = originalReport.mMostActiveClientIPActionCount;
    newReport.mMostActiveClientIP         = originalReport.mMostActiveClientIP;
    newReport.mFirstActionTimestamp       = originalReport.mFirstActionTimestamp;
    newReport.mLastActionTimestamp        = originalReport.mLastActionTimestamp;
    newReport.mAdminActivity.putAll(originalReport.mAdminActivity);
    newReport.mDomainActivity.putAll(originalReport.mDomainActivity);
    newReport.mMissingServerList.addAll(originalReport.mMissingServerList);
    newReport.mEmptyServerList.addAll(originalReport.mEmptyServerList);
    newReport.mHasActions = originalReport.mHasActions;
    newReport.mTotAccountNumber = originalReport.mTotAccountNumber;
    return newReport;
  }

  /**
   * Starts from an empty report, folds in every action the logger returns for the month, then lets
   * the updater add its data.
   */
  public ZxAdminActivityReport buildReport(Date            month,
                                           QuotaUsageDataHandler quotaUsageDataHandler,
                                           ZxAdminActivityLogger activityLogger,
                                           AdminReportUpdater reportUpdater) throws ZxError
  {
    ZxAdminActivityReport report = new ZxAdminActivityReport();
    FilterLogResult         result = activityLogger.getActionList(month);
    report = addLogResults(report, result);
    reportUpdater.updateData(report, month, quotaUsageDataHandler, mConfigAccessor);
    return report;
  }

  /**
   * Unlike buildReport, folds new actions into the stored report passed in and mutates it in
   * place; the returned report is that same object, so existing admin and domain stats are
   * extended rather than rebuilt.
   */
  public ZxAdminActivityReport updateReport(Date            month,
                                            QuotaUsageDataHandler quotaUsageDataHandler,
                                            ZxAdminActivityLogger activityLogger,
                                            AdminReportUpdater reportUpdater,
                                            ZxAdminActivityReport partialReport) throws ZxError
  {
    final ZxAdminActivityReport originalReport = partialReport;
    FilterLogResult result = activityLogger.getActionList(month, partialReport);
    partialReport = addLogResults(originalReport, result);

    reportUpdater.updateData(partialReport, month, quotaUsageDataHandler, mConfigAccessor);

    return partialReport;
  }

  private ZxAdminActivityReport addLogResults(ZxAdminActivityReport originalReport, FilterLogResult result) {
    // mHasActions only ever turns on: a report that already had actions stays marked even when
    // this batch is empty.
    originalReport.mHasActions = originalReport.mHasActions || !result.adminActionList.isEmpty();

    for (ZxAdminAction action : result.adminActionList) {
      registerAction(originalReport, action);

    }
    // Missing servers are replaced, not merged, so a server that answers now drops out: stored {a,
    // b} with unreachable {b} gives {b}. Empty servers keep accumulating across updates.
    originalReport.mMissingServerList = new HashSet<String>(result.unreachableServers);
    originalReport.mEmptyServerList.addAll(result.emptyServers);
    return originalReport;
  }

  /**
   * Static with one permit, so only one createCompleteReport runs at a time per JVM, across all
   * factory instances.
   */
  private static final Semaphore reportSemaphore = new Semaphore(1);

  public ZxCreateReportResult createCompleteReport(Date month,
                                                   ZxAdminActivityLogger activityLogger,
                                                   QuotaUsageDataHandler quotaUsageDataHandler,
                                                   AdminReportUpdater reportUpdater,
                                                   boolean forceUpdate) throws ZxError, IOException, JSONException, ZimbraException, ZxEmptyReportException
  {
    // tryAcquire does not wait, so a concurrent call fails at once; it sits outside the try so
    // that release in finally only runs after a successful acquire.
    if (!reportSemaphore.tryAcquire())
    {
      throw new ReportAlreadyBeingGeneratedError();
    }
    try
    {
      String reportPath = getReportPath(month);

      // Null only in test mode: the report is built fresh and nothing is read from disk.
      if (reportPath == null)
      {
        ZxAdminActivityReport report = buildReport(month, quotaUsageDataHandler, activityLogger, reportUpdater);
        if (!report.hasActions())
        {
          throw new ZxEmptyReportException();
        }
        return new ZxCreateReportResult(report, true);
      }

      File reportFile = new File(reportPath);

      // A stored file is reused unless forceUpdate is set; a missing file or a forced update leads
      // to generation.
      if (!reportFile.exists() || forceUpdate)
      {
        ZxAdminActivityReport currentReport = null;
        // With forceUpdate the existing file is loaded as a base; without it, another server
        // holding the month's report ends the call with an empty result flagged as not created.
        if (reportFile.exists())
        {
          currentReport = fromJSONFile(reportFile);
        }
        else if (!forceUpdate && wasReportAlreadyCreatedOnOtherServers(month))
        {
          // If a report was already generated on other servers we just exit
          return new ZxCreateReportResult(new ZxAdminActivityReport(), false);
        }

        ZxAdminActivityReport report;
        // A stored report that still lists missing servers is extended so their actions can be
        // added; a complete or absent one is rebuilt from scratch.
        if (currentReport != null && !currentReport.mMissingServerList.isEmpty())
        {
          report = updateReport(month, quotaUsageDataHandler, activityLogger, reportUpdater, currentReport);
        }
        else
        {
          report = buildReport(month, quotaUsageDataHandler, activityLogger, reportUpdater);
        }

        // A report with no admin actions is never returned as created; the caller gets
        // ZxEmptyReportException instead.
        if (!report.hasActions())
        {
          throw new ZxEmptyReportException();
        }
        return new ZxCreateReportResult(report, true);
      }

      // The stored report is returned as is, flagged false because it was not created in this
      // call.
      return new ZxCreateReportResult(fromJSONFile(reportFile), false);
    }
    finally
    {
      reportSemaphore.release();
    }
  }

  /**
   * Asks each configured server whether it holds a report for the month, keyed by the month's
   * epoch millis. Returns true for the first server answering ok with exists; a server that throws
   * or answers without ok is logged and skipped, so an unreachable server counts as having no
   * report.
   */
  public boolean wasReportAlreadyCreatedOnOtherServers(Date month)
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "hasReport");
    request.put("zxlink", true);
    request.put("month", month.getTime());

    for (String serverName : mConfigAccessor.getServerList())
    {
      ZELinkStream st = null;
      try
      {
        st = mClientHelper.openStreamTo(serverName);
        st.writeHeader(request);
        st.writeEndOfPacket();
        st.readPacket();
        JSONObject info = st.getJSON();

        if (!info.optBoolean("ok", false))
        {
          ZELog.admin.warn("Unable to communicate with server " + serverName);
        }
        else if (!info.optBoolean("exists", false))
        {
          continue;
        }
        else
        {
          return true;
        }
      }
      catch (Exception e)
      {
        ZELog.admin.warn("Unable to communicate with server " + serverName);
      }
      finally
      {
        // Runs for every server, including the one that triggers the early return, since finally
        // executes before the method returns.
        ZEUtils.closeQuietly(st);
      }
    }
    return false;
  }

  /**
   * Serializes the report once and sends the same UTF-8 bytes as stream 0 of a saveReport request
   * to every configured server. Failures are only logged; nothing is retried or reported back.
   */
  public void sendReport(Date month, ZxAdminActivityReport report) throws JsonProcessingException
  {
    JSONObject request = new JSONObject();
    request.put("module", "ZxAdmin");
    request.put("action", "saveReport");
    request.put("zxlink", true);
    request.put("month", month.getTime());
    String jsonReport = report.toJSON();

    for (String serverName : mConfigAccessor.getServerList())
    {
      try
      {
        // If opening the stream throws, the inner finally is never entered and the outer catch
        // logs the server.
        ZELinkStream st = mClientHelper.openStreamTo(serverName);
        try
        {
          st.writeHeader(request);
          st.writeStream(0, jsonReport.getBytes("UTF-8"));
          st.writeEndOfPacket();
          st.readPacket();
          JSONObject info = st.getJSON();

          if (!info.optBoolean("ok", false))
          {
            ZELog.admin.warn("Unable to communicate with server " + serverName);
          }
        }
        finally
        {
          st.close();
        }
      }
      catch (Exception ex)
      {
        ZELog.admin.warn("Unable to communicate with server " + serverName);
      }
    }
  }

  /**
   * Updates per-admin stats, the report's first and last action times and, for the listed action
   * names, the stats of the domain the action touches.
   */
  private void registerAction(ZxAdminActivityReport report, ZxAdminAction action)
  {
    // An admin's stats object is created on their first action and reused afterwards.
    ZxAdminActivityStats adminActivityStat = report.mAdminActivity.get(action.mAdmin);

    if (adminActivityStat != null)
    {
      adminActivityStat.registerAction(action);
    }
    else
    {
      adminActivityStat = new ZxAdminActivityStats();
      adminActivityStat.registerAction(action);
      report.mAdminActivity.put(action.mAdmin, adminActivityStat);
    }

    // Running minimum and maximum: actions at 200, 100 and 300 leave first 100 and last 300.
    if (report.mFirstActionTimestamp == null || action.mTimeStamp < report.mFirstActionTimestamp)
    {
      report.mFirstActionTimestamp = action.mTimeStamp;
    }
    if (report.mLastActionTimestamp == null || action.mTimeStamp > report.mLastActionTimestamp)
    {
      report.mLastActionTimestamp = action.mTimeStamp;
    }

    String actionName   = action.mAction;

    // Action names match case-insensitively. Auth takes the domain from the admin's own account;
    // account actions use accountName, list actions use name and rename actions use oldName from
    // the action info.
    if (actionName.equalsIgnoreCase("Auth"))
    {
      String domain    = ZxAdminUtils.getDomainNameFromAccountName(action.mAdmin);

      // A domain that is null or the literal text null is skipped, so such an action counts only
      // in the admin stats.
      if (domain != null && !domain.equalsIgnoreCase("null"))
      {
        ZxDomainActivityStats domainActivity = report.mDomainActivity.get(domain);

        if (domainActivity == null)
        {
          domainActivity = new ZxDomainActivityStats();
        }

        domainActivity.registerSuccessfulLogin(action);

        // put is needed for a newly created stats object; for an existing one it stores the same
        // object again.
        report.mDomainActivity.put(domain, domainActivity);
      }
    }

    if (actionName.equalsIgnoreCase("CreateAccount"))
    {
      String domain = ZxAdminUtils.getDomainNameFromAccountName(action.mActionInfo.get("accountName"));
      if (domain != null && !domain.equalsIgnoreCase("null"))
      {
        ZxDomainActivityStats domainActivity = report.mDomainActivity.get(domain);

        if (domainActivity == null)
        {
          domainActivity = new ZxDomainActivityStats();
        }

        domainActivity.registerAccountCreated(action);

        report.mDomainActivity.put(domain, domainActivity);
      }
    }

    if (actionName.equalsIgnoreCase("DeleteAccount"))
    {
      String domain = ZxAdminUtils.getDomainNameFromAccountName(action.mActionInfo.get("accountName"));
      if (domain != null && !domain.equalsIgnoreCase("null"))
      {
        ZxDomainActivityStats domainActivity = report.mDomainActivity.get(domain);

        if (domainActivity == null)
        {
          domainActivity = new ZxDomainActivityStats();
        }

        domainActivity.registerAccountDeleted(action);

        report.mDomainActivity.put(domain, domainActivity);
      }
    }

    if (actionName.equalsIgnoreCase("CreateDistributionList"))
    {
      String domain = ZxAdminUtils.getDomainNameFromAccountName(action.mActionInfo.get("name"));
      if (domain != null && !domain.equalsIgnoreCase("null"))
      {
        ZxDomainActivityStats domainActivity = report.mDomainActivity.get(domain);

        if (domainActivity == null)
        {
          domainActivity = new ZxDomainActivityStats();
        }

        domainActivity.registerDistributionListCreated(action);

        report.mDomainActivity.put(domain, domainActivity);
      }
    }

    if (actionName.equalsIgnoreCase("DeleteDistributionList"))
    {
      String domain = ZxAdminUtils.getDomainNameFromAccountName(action.mActionInfo.get("name"));
      if (domain != null && !domain.equalsIgnoreCase("null"))
      {
        ZxDomainActivityStats domainActivity = report.mDomainActivity.get(domain);

        if (domainActivity == null)
        {
          domainActivity = new ZxDomainActivityStats();
        }

        domainActivity.registerDistributionListDeleted(action);

        report.mDomainActivity.put(domain, domainActivity);
      }
    }

    if (actionName.equalsIgnoreCase("RenameAccountAlias"))
    {
      String domain = ZxAdminUtils.getDomainNameFromAccountName(action.mActionInfo.get("oldName"));
      if (domain != null && !domain.equalsIgnoreCase("null"))
      {
        ZxDomainActivityStats domainActivity = report.mDomainActivity.get(domain);

        if (domainActivity == null)
        {
          domainActivity = new ZxDomainActivityStats();
        }

        domainActivity.registerAccountRenamed(action);

        report.mDomainActivity.put(domain, domainActivity);
      }
    }

    if (actionName.equalsIgnoreCase("RenameDistributionList"))
    {
      String domain = ZxAdminUtils.getDomainNameFromAccountName(action.mActionInfo.get("oldName"));
      if (domain != null && !domain.equalsIgnoreCase("null"))
      {
        ZxDomainActivityStats domainActivity = report.mDomainActivity.get(domain);

        if (domainActivity == null)
        {
          domainActivity = new ZxDomainActivityStats();
        }

        domainActivity.registerDistributionListRenamed(action);

        report.mDomainActivity.put(domain, domainActivity);
      }
    }

  }

  /**
   * Builds the local server's admin log path, a slash, the year_month and .report; in test mode it
   * returns null, which createCompleteReport treats as having no stored report.
   */
  public String getReportPath(Date date)
  {
    if (mIsTesting) {
      return null;
    }
    String mStrDateFormat = "yyyy_MM";
    DateFormat df = new SimpleDateFormat("yyyy_MM");
    return mServerConfig.getAdminLogPath(mProvisioning.getLocalServer()) + "/" + df.format(date) + ".report";
  }
}
