/*
 * Starts the monthly admin report without waiting for it. The month is parsed, and a
 * ZxDoMonthlyReportOperation is built with the caller, the request origin and the force and notify
 * flags. The operation is wrapped in LegacyOperationProxy so the operation manager can queue it,
 * and the inner operation's UUID is returned with the current server name. parseMonth is
 * package-visible; the export and get-report handlers in the same package also call it, so all
 * three accept the same month strings.
 */
package com.jalretia.modules.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.InvalidDateFormatError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.LegacyOperationProxy;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.admin.ZxAdminActivityLogger;
import com.jalretia.modules.admin.operations.ZxDoMonthlyReportOperation;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Queues the monthly report operation for the requested month and answers at once with its id.
 */
public class DoMonthlyReportHandler extends ZEPAPIHandler
{
  /**
   * This is the default for the "month" parameter. It is matched ignoring case, so "PreviousMonth"
   * also works.
   */
  public static final String PREVIOUS_MONTH = "previousMonth";

  private final Provisioning           mProvisioning;
  private final ZxAdminActivityLogger  mAdminActivityLogger;
  private final ConfigAccessor         mConfigAccessor;
  private final ZEClientHelper         mClientHelper;
  private final ServerConfig           mServerConfig;
  private final ClusterServiceAccessor mClusterServiceAccessor;
  private final OperationManager       mOperationManager;

  @Inject
  public DoMonthlyReportHandler(
          Provisioning provisioning,
          ZxAdminActivityLogger adminActivityLogger,
          ConfigAccessor configAccessor,
          ZEClientHelper clientHelper,
          ConfigProvider configProvider,
          ClusterServiceAccessor clusterServiceAccessor,
          OperationManager operationManager
  )
  {
    mProvisioning = provisioning;
    mAdminActivityLogger = adminActivityLogger;
    mConfigAccessor = configAccessor;
    mClientHelper = clientHelper;
    mServerConfig = configProvider.getServerConfig();
    mClusterServiceAccessor = clusterServiceAccessor;
    mOperationManager = operationManager;
  }

  /**
   * "previousMonth" gives the start of the month before the current one, "mm/yyyy" the start of
   * that month.
   */
  static Date parseMonth(String month) throws ZxError
  {
    if (PREVIOUS_MONTH.equalsIgnoreCase(month))
    {
      return DateUtils.previousMonth(new Date());
    }
    // A new formatter is made on each call because SimpleDateFormat keeps mutable parse state and
    // is not thread-safe.
    SimpleDateFormat format = new SimpleDateFormat("MM/yyyy");
    // Non-lenient parsing rejects "13/2024" instead of rolling it over to January 2025.
    format.setLenient(false);
    try
    {
      // The pattern gives no day or time, so the result is the first day of that month at midnight
      // in the default time zone. For example, "03/2024" gives 1 March 2024, 00:00.
      return format.parse(month);
    }
    catch (ParseException e)
    {
      // The error is thrown rather than encoded, so it propagates out of each handler that calls
      // this method.
      throw new InvalidDateFormatError(month);
    }
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    Account authAccount = context.getAuthAccount();
    if (authAccount == null)
      return encodeError(new AuthenticationError());

    // A missing "month" means the previous month.
    Date month = parseMonth(context.getParameter("month", PREVIOUS_MONTH));
    // Both flags default to false and are passed unchanged to the operation.
    boolean force = context.getBoolean("force", false);
    boolean notify = context.getBoolean("notify", false);

    ZxDoMonthlyReportOperation op = new ZxDoMonthlyReportOperation(
      mProvisioning,
      authAccount,
      context.getOrigin(),
      month,
      force,
      notify,
      mAdminActivityLogger,
      mConfigAccessor,
      mClientHelper,
      mServerConfig,
      mClusterServiceAccessor
    );
    // The proxy is what gets queued, but the id reported below comes from the wrapped operation's
    // own UUID.
    mOperationManager.queueOperation(new LegacyOperationProxy(op));

    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.setResponse(
        new JSONObject()
            .put("operationId", op.getUUId().toString())
            .put("server", ZEConfig.getCurrentServer())
    );
    resp.setOk();
    return resp;
  }
}
