/*
 * Starts a cluster clean-up by queueing an operation from the factory and answering at once with
 * that operation's id; it reads no request parameters.
 */
package com.jalretia.modules.config.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.operations.CleanClusterOperation;
import com.jalretia.modules.config.operations.CleanConfigOperationFactory;

public class CleanConfigHandler extends ZEPAPIHandler
{
  private final OperationManager              mOperationManager;
  private final CleanConfigOperationFactory mCleanConfigOperationFactory;

  @Inject
  public CleanConfigHandler(
    OperationManager operationManager,
    CleanConfigOperationFactory cleanConfigOperationFactory
  )
  {
    mOperationManager = operationManager;
    mCleanConfigOperationFactory = cleanConfigOperationFactory;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse response = new ZEPAPIResponse();

    // Both factory arguments are fixed strings, so every call builds the same kind of operation.
    CleanClusterOperation op = mCleanConfigOperationFactory.create( "jalretia", "ZxCLI" );
    // The handler does not wait for the queued operation; only its id is returned.
    mOperationManager.queueOperation( op );
    JSONObject responseJSON = new JSONObject();
    responseJSON.put( "operationId", op.getOperationInfo().getId().toString() );
    // The resulting body is a "response" object that holds "operationId" as a string.
    response.json().put( "response", responseJSON );

    return response;
  }
}
