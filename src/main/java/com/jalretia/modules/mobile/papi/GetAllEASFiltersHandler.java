/*
 * Returns the EAS filter configuration as JSON under "response": a FilterManager built from
 * provisioning and config assembles a filter store, and a printer renders it. The manager, store
 * and printer are created anew on each request, so this handler keeps no state between calls.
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

public class GetAllEASFiltersHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final ConfigProvider mConfigProvider;

  @Inject
  public GetAllEASFiltersHandler(Provisioning provisioning, ConfigProvider configProvider )
  {
    mProvisioning = provisioning;
    mConfigProvider = configProvider;
  }

  @Override
  public ZEPAPIResponse handle( final ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    FilterManager manager = new FilterManager( mProvisioning, mConfigProvider );
    FilterStore filterStore = manager.buildFilterStore();
    FilterStorePrinter filterStorePrinter = new FilterStorePrinter( filterStore );

    try
    {
      resp.json().put( "response", filterStorePrinter.getJSONOutput() );
    }
    catch ( IOException e )
    {
      // A rendering failure becomes an exception response, and setOk is never reached.
      return encodeException( resp, e );
    }

    return resp.setOk();
  }

}
