/*
 * Resolves the account, wraps it in an IAccount view for the log writer, and registers a new
 * ZELogWriterAccount on the mobile log with the file and level taken from the request. The
 * writer's id is returned under response.id. A windowSize above zero also forces that window size
 * for the account name through WindowSizeCounterProvider.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounterProvider;
import com.tordara.jalretia.contracts.IAccount;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.writers.ZELogWriterAccount;
import com.tordara.jalretia.lib.log.writers.ZEMobileLogInfoExtractor;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Adds a logger writing the mobile log lines of one account to a file, at the level asked for,
 * and optionally forces the window size of the account's synchronizations (to follow a device
 * item by item).
 */
public class DoAddAccountLoggerHandler extends ZEPAPIHandler
{
  private final Provisioning              mProvisioning;
  private final WindowSizeCounterProvider mCounterProvider;

  @Inject
  public DoAddAccountLoggerHandler(Provisioning provisioning, WindowSizeCounterProvider counterProvider)
  {
    mProvisioning = provisioning;
    mCounterProvider = counterProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    String accountName = context.getParameter("accountName");
    final Account account = ZEUtils.getAccountByNameOrId(mProvisioning, accountName);
    if (account == null)
    {
      return encodeError(new UnableToFindAccountError(accountName));
    }
    // The view forwards each call to the resolved account, and getServerHostname answers with the
    // account's mail host.
    IAccount logAccount = new IAccount()
    {
      @Override
      public String getId()
      {
        return account.getId();
      }

      @Override
      public String getName()
      {
        return account.getName();
      }

      @Override
      public String getServerHostname()
      {
        return account.getMailHost();
      }
    };
    ZELogWriterAccount writer = new ZELogWriterAccount(logAccount, context.getParameter("logFile"), new ZEMobileLogInfoExtractor());
    // the CLI sends the level's name (INFORMATION ...)
    writer.setLevel(SeverityLevel.valueOf(context.getParameter("level").toUpperCase()));
    // The writer is added before windowSize is parsed, so a bad windowSize makes the request fail
    // but leaves the logger registered.
    ZELog.mobile.addLogWriter(writer);

    int windowSize = Integer.parseInt(context.getParameter("windowSize", "0"));
    // The default of 0, and any negative value, leave the window size untouched.
    if (windowSize > 0)
    {
      mCounterProvider.setForceWindowSize(account.getName(), windowSize);
    }
    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.json().put("response", new JSONObject().put("id", writer.getId()));
    return resp.setOk();
  }
}
