/*
 * Plugs the admin module into the host. It also answers link requests that query the admin
 * activity log, read or write monthly report files, queue log notification mails and list local
 * quota usage. The constructor fills the PAPI handler map and the operation policies once.
 * startServerMode then repairs zimlet rights and may start the module, and stop turns its switch
 * off. execZxLink picks a branch by the request's "action" string, and each branch answers by
 * writing a JSON header whose "ok" field reports the result. That header is sometimes followed by
 * a data stream.
 */
package com.jalretia.modules.admin;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.backport.AccountData;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.UnknownActionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Module;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkAPI;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.LegacyOperationProxy;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.operations.policies.OperationPolicyManager;
import com.jalretia.lib.papi.PapiHandlerProvider;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.AdminModuleStarter;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.modules.admin.operations.AdminOperationPolicyPopulator;
import com.jalretia.modules.admin.operations.ZxSendLogNotificationOperation;
import com.jalretia.modules.admin.papi.AdminPapiHandlerPopulator;
import com.jalretia.modules.admin.report.AdminReportFactory;
import com.jalretia.modules.admin.services.AdminModuleSwitches;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.annotation.Nonnull;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

@Singleton
public class AdminModule implements Module, ZELinkAPI
{
  public static final String MODULE_NAME = "ZxAdmin";

  /**
   * All collaborators arrive through Guice injection and are kept for the singleton's lifetime;
   * none is replaced after construction.
   */
  private final ConfigAccessor        mConfigAccessor;
  private final AdminModuleSwitches   mModuleSwitches;
  private final MailboxManager        mMailboxManager;
  private final ZxAdminActivityLogger mAdminActivityLogger;
  private final AdminModuleStarter    mAdminModuleStarter;
  private final OperationManager      mOperationManager;
  private final AdminReportFactory    mAdminReportFactory;
  private final ZEClientHelper        mClientHelper;
  private final ServerConfig          mServerConfig;
  private final ClusterServiceAccessor mClusterServiceAccessor;
  private final Provisioning mProvisioning;

  /**
   * Returns the same map as getHandlerProvider, so both accessors expose one handler set.
   */
  @Override
  public PapiHandlerProvider getHandlerFactory()
  {
    return mPapiHandlerProviderMap;
  }

  /**
   * Field initializers run before this body, so mPapiHandlerProviderMap already exists when the
   * populator fills it at the end, even though the field is declared below. The server config is
   * read once here from the config provider and not refreshed later.
   */
  @Inject
  public AdminModule(
      AdminOperationPolicyPopulator operationPolicyPopulator,
      OperationPolicyManager policyManager,
      MailboxManager mailboxManager,
      Provisioning provisioning,
      AdminModuleSwitches moduleSwitches,
      ConfigAccessor configAccessor,
      ZxAdminActivityLogger adminActivityLogger,
      AdminModuleStarter adminModuleStarter,
      OperationManager operationManager,
      AdminPapiHandlerPopulator papiHandlerPopulator,
      AdminReportFactory adminReportFactory,
      ZEClientHelper clientHelper,
      ConfigProvider configProvider,
      ClusterServiceAccessor clusterServiceAccessor
      )
  {
    mMailboxManager = mailboxManager;
    mAdminActivityLogger = adminActivityLogger;
    mAdminModuleStarter = adminModuleStarter;
    mOperationManager = operationManager;
    mAdminReportFactory = adminReportFactory;
    mClientHelper = clientHelper;
    mServerConfig = configProvider.getServerConfig();
    mClusterServiceAccessor = clusterServiceAccessor;

    ZELog.core.debug( "Creating Admin Module" );
    mModuleSwitches = moduleSwitches;
    mProvisioning = provisioning;
    mConfigAccessor = configAccessor;
    // Registering handlers and policies last means every field they might rely on through this
    // module is already assigned.
    papiHandlerPopulator.populate(mPapiHandlerProviderMap);
    operationPolicyPopulator.populate(policyManager);
  }

  /**
   * Built once per singleton and filled only by the constructor's populator call.
   */
  private final PapiHandlerProviderMap   mPapiHandlerProviderMap = new PapiHandlerProviderMap();

  /**
   * Rights are repaired on every start, whether or not the module itself is started. The start
   * happens only when the server config enables it on startup for the local server.
   */
  @Override
  public void startServerMode()
      throws ZxError
  {
    fixZimletAdminRights();
    if(mServerConfig.isAdminModuleEnabledOnStartup( mProvisioning.getLocalServer() ))
    {
      mAdminModuleStarter.start();
    }
  }

  /**
   * Never throws. A false first element in the returned pair is logged as an error with its
   * message, and any Throwable is caught and logged at debug level, so server startup continues
   * either way.
   */
  private void fixZimletAdminRights()
  {
    try
    {
      ZxPair<Boolean, String> result = ZxAdminUtils.setDelegatedAdminJalreTiaZimletRights(mProvisioning, mClusterServiceAccessor);

      if(!result.first())
      {
        ZELog.core.err(result.second());
      }
    }
    catch(Throwable ex)
    {
      ZELog.admin.debug("Exception: " + ZEUtils.exceptionToString(ex));
    }
  }

  /**
   * Stopping only turns the module switch off; the handler map and policies registered in the
   * constructor stay in place.
   */
  @Override
  public void stop()
      throws ZxError
  {
    mModuleSwitches.getModuleSwitch().turnOff();
  }

  @Override
  public
  @Nonnull
  String getModuleName()
  {
    return MODULE_NAME;
  }

  @Override
  public void licenseChanged()
  {
  }

  @Override
  public boolean isEnabledOnMigMode()
  {
    return false;
  }

  @Override
  public void onBootComplete()
  {

  }

  /**
   * Dispatches on the required "action" field. Every known branch writes exactly one JSON header,
   * and getReport may follow it with the report bytes. An unrecognized action throws
   * UnknownActionError without writing anything.
   */
  @Override
  public void execZxLink(
      ZELinkStream stream,
      JSONObject request
  ) throws Exception
  {
    String action = request.getString("action");

    if(action.equals("filterActions"))
    {
      String admin = request.getString("admin");
      String actionName = request.getString("actionName");
      String fromIP = request.getString("fromIP");

      // If reading calStart throws a JSONException, the start bound is set to null and the search
      // goes on. A value of 0 gives the epoch, and a value of 86400000 gives one day after it.
      Calendar calStart;
      try
      {
        calStart = new GregorianCalendar();
        calStart.setTimeInMillis(request.getLong("calStart"));
      }
      catch(JSONException e)
      {
        calStart = null;
      }

      // Same rule as calStart: an unreadable calEnd leaves the end bound null instead of failing
      // the request.
      Calendar calEnd;
      try
      {
        calEnd = new GregorianCalendar();
        calEnd.setTimeInMillis(request.getLong("calEnd"));
      }
      catch(JSONException e)
      {
        calEnd = null;
      }
      String outcome = request.getString("outcome");

      JSONObject jsonHeader = new JSONObject();

      // The parameter order here must match the ZxLogSearchParameters constructor. maxResultSize
      // and showAuths are read directly, so they have no null fallback like the dates.
      ZxLogSearchParameters zxLogSearchParameters = new ZxLogSearchParameters(
          request.getString("requester"),
          admin,
          actionName,
          calStart,
          calEnd,
          fromIP,
          outcome,
          request.getInt("maxResultSize"),
          request.getBoolean("showAuths")
      );

      // The response carries the matched actions plus the logger's counters. allLogsRead starts
      // true in FilterLogResult and stays true unless the logger changes it.
      FilterLogResult filterLogResult = mAdminActivityLogger.filterActionsLocal(null, zxLogSearchParameters);
      List<ZxAdminAction> actionList = filterLogResult.adminActionList;

      AdminActionListEncoder adminActionListEncoder = new AdminActionListEncoder(actionList);
      JSONArray actionsArray = adminActionListEncoder.encode();
      jsonHeader.put("ok", true);
      jsonHeader.put("result", new JSONObject().put("actions", actionsArray)
          .put("logsRead", filterLogResult.logsRead)
          .put("filesRead", filterLogResult.filesRead)
          .put("allLogsRead", filterLogResult.allLogsRead));
      stream.writeHeader(jsonHeader);
    }
    else if(action.equals("filterActionsNewestToLast"))
    {
      String admin = request.getString("admin");
      String actionName = request.getString("actionName");
      String fromIP = request.getString("fromIP");

      Calendar calStart;
      try
      {
        calStart = new GregorianCalendar();
        calStart.setTimeInMillis(request.getLong("calStart"));
      }
      catch(JSONException e)
      {
        calStart = null;
      }

      Calendar calEnd;
      try
      {
        calEnd = new GregorianCalendar();
        calEnd.setTimeInMillis(request.getLong("calEnd"));
      }
      catch(JSONException e)
      {
        calEnd = null;
      }
      String outcome = request.getString("outcome");

      JSONObject jsonHeader = new JSONObject();

      ZxLogSearchParameters zxLogSearchParameters = new ZxLogSearchParameters(
          request.getString("requester"),
          admin,
          actionName,
          calStart,
          calEnd,
          fromIP,
          outcome,
          request.getInt("maxResultSize"),
          request.getBoolean("showAuths")
      );
      FilterLogResult filterLogResult = mAdminActivityLogger.filterActionsNewestToLastLocal(null, zxLogSearchParameters);
      List<ZxAdminAction> actionList = filterLogResult.adminActionList;

      AdminActionListEncoder adminActionListEncoder = new AdminActionListEncoder(actionList);
      JSONArray actionsArray = adminActionListEncoder.encode();
      jsonHeader.put("ok", true);
      jsonHeader.put("result", new JSONObject().put("actions", actionsArray)
          .put("logsRead", filterLogResult.logsRead)
          .put("filesRead", filterLogResult.filesRead)
          .put("allLogsRead", filterLogResult.allLogsRead));
      stream.writeHeader(jsonHeader);
    }
    else if(action.equals("getActions"))
    {
      long s_month = request.getLong("month");
      Date month = new Date(s_month);
      ZxAdminActivityLogger adminActivityLogger = mAdminActivityLogger;
      List<ZxAdminAction> actionList = adminActivityLogger.getActionList(month).adminActionList;
      JSONObject jsonHeader = new JSONObject();
      AdminActionListEncoder adminActionListEncoder = new AdminActionListEncoder(actionList);
      JSONArray actionsArray = adminActionListEncoder.encode();
      jsonHeader.put("ok", true);
      jsonHeader.put("result", new JSONObject().put("actions", actionsArray));
      stream.writeHeader(jsonHeader);
    }
    else if(action.equals("getReport"))
    {
      long s_month = request.getLong("month");
      Date month = new Date(s_month);
      File reportFile = new File(mAdminReportFactory.getReportPath(month));
      if(reportFile.exists())
      {
        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("ok", true);
        stream.writeHeader(jsonResponse);
        FileInputStream fileInputStream = new FileInputStream(reportFile);
        stream.writeStream(0, fileInputStream);
        stream.writeEndOfPacket();
      }
      else
      {
        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("ok", false);
        stream.writeHeader(jsonResponse);
      }
    }
    else if(action.equals("saveReport"))
    {
      long s_month = request.getLong("month");
      Date month = new Date(s_month);
      File reportFile = new File(mAdminReportFactory.getReportPath(month));
      byte[] buffer = null;
      while(true)
      {
        ZELinkStream.ZEProtocolDataStream dataStream = stream.nextDataStream();
        if(dataStream == null)
        {
          break;
        }
        buffer = dataStream.getContent();
      }
      // A request with no data stream fails here, before the report file is opened, so an existing
      // report is left untouched.
      if(buffer == null)
      {
        throw new IllegalArgumentException("saveReport request carries no data stream");
      }
      // FileOutputStream without append truncates any existing report for that month before
      // writing.
      FileOutputStream fileOutputStream = new FileOutputStream(reportFile);
      try
      {
        fileOutputStream.write(buffer);
        fileOutputStream.close();
      }
      finally
      {
        fileOutputStream.close();
      }
      JSONObject jsonHeader = new JSONObject();
      jsonHeader.put("ok", true);
      stream.writeHeader(jsonHeader);
    }
    else if(action.equals("hasReport"))
    {
      long s_month = request.getLong("month");
      Date month = new Date(s_month);
      File reportFile = new File(mAdminReportFactory.getReportPath(month));
      JSONObject jsonResponse = new JSONObject();
      jsonResponse.put("ok", true);
      jsonResponse.put("exists", reportFile.exists());
      stream.writeHeader(jsonResponse);
    }
    else if(action.equals("notifyLogs"))
    {
      String requester = request.getString("requester");
      Account requesterAccount = mProvisioning.getAccountById(requester);

      // Unlike filterActions, a date bound is set only when the key yields a non-null value, and a
      // malformed value is not caught here.
      Calendar calStart = null;
      if(request.get("calStart") != null)
      {
        calStart = new GregorianCalendar();
        calStart.setTimeInMillis(request.getLong("calStart"));
      }

      Calendar calEnd = null;
      if(request.get("calEnd") != null)
      {
        calEnd = new GregorianCalendar();
        calEnd.setTimeInMillis(request.getLong("calEnd"));
      }
      String outcome = request.getString("outcome");

      // Treated as an empty list when absent. The split keeps trailing empty entries because of
      // the -1 limit, so "a, b," gives ["a", "b", ""] and "" gives [""].
      String additionalNotifications = request.getString("additionalNotifications");
      if(additionalNotifications==null){
        additionalNotifications = "";
      }
      ZxSendLogNotificationOperation op = new ZxSendLogNotificationOperation(
          mMailboxManager,
          request.getString("origin"),
          requesterAccount,
          request.getString("admin"),
          request.getString("actionName"),
          calStart, calEnd,
          request.getString("fromIP"),
          outcome,
          request.getInt("maxResultSize"),
          request.getBoolean("showAuths"),
          request.getBoolean("timeOrderDescending"),
          request.getBoolean("briefcase"),
          request.getBoolean("attachment"),
          additionalNotifications.split(",[ ]*", -1),
          mProvisioning,
          mAdminActivityLogger,
          mConfigAccessor
      );
      // The proxy adapts the notification operation to the Operation interface that the manager
      // queues.
      Operation operation = new LegacyOperationProxy(op);
      mOperationManager.queueOperation(operation);

      JSONObject jsonHeader = new JSONObject();
      jsonHeader.put("ok", true);
      jsonHeader.put("result", new JSONObject()
          .put("operationId", op.getUUId().toString())
          .put("server",mConfigAccessor.getCurrentServer()));
      stream.writeHeader(jsonHeader);
    }
    else if(action.equals("getLocalServerQuotaUsageList"))
    {
      AccountData accountData = new AccountData(mProvisioning, mMailboxManager, mConfigAccessor, mClientHelper);
      List<UserQuotaUsage> quList = accountData.searchAccountsOnCurrentServer();

      JSONArray quArray = new JSONArray();
      for(UserQuotaUsage qu : quList){
        quArray.put(qu.toJSON());
      }

      JSONObject jsonHeader = new JSONObject();
      jsonHeader.put("ok", Boolean.TRUE);
      jsonHeader.put("result", new JSONObject().put("quArray", quArray));
      stream.writeHeader(jsonHeader);
    }
    else
    {
      throw new UnknownActionError(action);
    }
  }

  @Override
  public PapiHandlerProviderMap getHandlerProvider()
  {
    return mPapiHandlerProviderMap;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider()
  {
    return mModuleSwitches;
  }
}
