/*
 * Returns the lock listing produced by ClusterServiceAccessor.printLocks as a success message; the
 * leading newline starts the listing on a line of its own.
 */
package com.jalretia.modules.config.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.ClusterServiceAccessor;

import javax.inject.Inject;

public class PrintLocksHandler extends ZEPAPIHandler {

  private final ClusterServiceAccessor clusterServiceAccessor;

  @Inject
  public PrintLocksHandler(final ClusterServiceAccessor clusterServiceAccessor){
    this.clusterServiceAccessor = clusterServiceAccessor;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {

    return ZEPAPIResponse.success( "\n" + clusterServiceAccessor.printLocks() );
  }
}
