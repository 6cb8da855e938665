/*
 * Handles a request that moves an EAS filter from one position in the store to another and returns
 * the reordered list. As with deletion, a fresh store is built for each request and the printer's
 * JSON is taken after the change.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.easfilter.FilterManager;
import com.jalretia.modules.mobile.easfilter.FilterStorePrinter;
import com.jalretia.modules.mobile.easfilter.stores.FilterStore;

import java.io.IOException;

import org.openzal.zal.Provisioning;

public class DoMoveEASFilterHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final ConfigProvider mConfigProvider;

  @Inject
  public DoMoveEASFilterHandler(Provisioning provisioning, ConfigProvider configProvider)
  {
    mProvisioning = provisioning;
    mConfigProvider = configProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // A missing position defaults to -1 and is passed unchanged to moveFilter.
    int from = context.getInteger("from", -1);
    int to = context.getInteger("to", -1);

    final FilterManager filterManager = new FilterManager(mProvisioning, mConfigProvider);
    FilterStore fileStore = filterManager.buildFilterStore();
    FilterStorePrinter filterStorePrinter = new FilterStorePrinter(fileStore);

    try
    {
      fileStore.moveFilter(from, to);
      resp.json().put("message", "Filter moved from position " + from + " to position " + to + " correctly.");
      resp.json().put("response", filterStorePrinter.getJSONOutput());
      resp.setOk();
    }
    catch(IndexOutOfBoundsException e)
    {
      // Out-of-range positions do not go through encodeError: "ok" is set to false with the
      // exception text, and resp is returned by the normal path below.
      resp.json().put("ok", false);
      resp.json().put("exception", e.getMessage());
    }
    catch (IOException e)
    {
      encodeException(resp, e);
    }
    return resp;
  }
}
