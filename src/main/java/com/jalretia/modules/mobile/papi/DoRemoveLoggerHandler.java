/*
 * Handles a request that removes one mobile log writer by numeric id, or all of them when the id
 * is "all_loggers", and reports the removal result. Removing one writer also drops the counter
 * provider's window size for that writer's account. Removing all writers resets every fixed
 * window.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.writers.ZELogWriterAccount;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounterProvider;

public class DoRemoveLoggerHandler extends ZEPAPIHandler
{
  private final WindowSizeCounterProvider mCounterProvider;

  @Inject
  public DoRemoveLoggerHandler(WindowSizeCounterProvider counterProvider)
  {
    mCounterProvider = counterProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try
    {
      String idStr = context.getParameter("id");
      Integer id = null;
      // "all_loggers" in any case leaves id null and picks the remove-all branch; other text must
      // parse as an integer, otherwise the response carries "error" and ok false.
      if(!idStr.equalsIgnoreCase("all_loggers"))
      {
        try {
          id = Integer.valueOf(idStr);
        } catch (NumberFormatException e) {
          resp.json().put("error", "Logger id must be either a valid integer or 'all_loggers'");
          return resp.setOk(false);
        }
      }
      Boolean b;
      if(id != null)
      {
        // The writer is fetched before removal because its account name is needed; the cast
        // requires a ZELogWriterAccount, and a ClassCastException falls to the generic catch.
        ZELogWriterAccount writerAccount = (ZELogWriterAccount) ZELog.mobile.getLogWriter(id, /*ignoreConditions*/ true);
        String accountName = writerAccount.getAccountName();
        mCounterProvider.removeWindowSizeFor(accountName);
        b = ZELog.mobile.removeLogWriter(id, /*ignoreConditions*/ true);
      }
      else
      {
        b = ZELog.mobile.removeAllLogWriters(/*ignoreConditions*/ true);
        mCounterProvider.resetFixedWindows();
      }


      // b is the result of removeLogWriter or removeAllLogWriters, depending on the branch.
      resp.json().put("response", new JSONObject().put("deleted", b));
      resp.setOk();

    }catch(ZxError ex) {
      return encodeError(ex);
    }catch(Exception ex) {
      return encodeException(ex);
    }
    return resp;
  }
}
