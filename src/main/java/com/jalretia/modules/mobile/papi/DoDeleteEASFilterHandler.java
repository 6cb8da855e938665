/*
 * Handles a request that removes one EAS filter by its position in the store and returns the
 * remaining list. It builds a fresh store through FilterManager, removes entry "id", and puts a
 * confirmation plus the printer's JSON of the store into the response.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToRemoveFilterError;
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

public class DoDeleteEASFilterHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final ConfigProvider mConfigProvider;

  @Inject
  public DoDeleteEASFilterHandler(Provisioning provisioning, ConfigProvider configProvider)
  {
    mProvisioning = provisioning;
    mConfigProvider = configProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // A missing "id" stays null and is passed unchanged to removeFilter.
    Integer id = context.getInteger("id", null);

    final FilterManager manager = new FilterManager(mProvisioning, mConfigProvider);
    FilterStore filterStore = manager.buildFilterStore();
    FilterStorePrinter filterStorePrinter = new FilterStorePrinter(filterStore);

    try
    {
      filterStore.removeFilter(id);
      resp.json().put("message", "Filter removed correctly");
      resp.json().put("response", filterStorePrinter.getJSONOutput());
      resp.setOk();
    }
    catch(IndexOutOfBoundsException ex)
    {
      // A position outside the store's range becomes UnableToRemoveFilterError instead of a raw
      // exception; IOException is encoded as an exception.
      return this.encodeError(resp, new UnableToRemoveFilterError());
    }
    catch (IOException e)
    {
      return this.encodeException(resp, e);
    }
    return resp;
  }
}
