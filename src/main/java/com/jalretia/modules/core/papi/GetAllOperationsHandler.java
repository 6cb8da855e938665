/*
 * Walks OperationManager.getAllOperations() once and turns each operation into a JSON entry in
 * operationList. Operations whose info is not visible by users are skipped unless
 * showHiddenOperations is true. Each entry carries the id, name, descriptive name, module name,
 * state and queued time, and a start time when one is set.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.operations.StatefulOperation;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

import java.util.Iterator;

/**
 * The running and queued operations of every module; those not shown to users only with
 * showHiddenOperations true.
 */
public class GetAllOperationsHandler extends ZEPAPIHandler
{
  private final OperationManager mOperationManager;

  @Inject
  public GetAllOperationsHandler(OperationManager operationManager)
  {
    mOperationManager = operationManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    // Defaults to false, so hidden operations are left out unless asked for.
    boolean showHidden = context.getBoolean("showHiddenOperations", false);
    JSONArray operations = new JSONArray();
    Iterator<StatefulOperation> iterator = mOperationManager.getAllOperations();
    while (iterator.hasNext())
    {
      StatefulOperation operation = iterator.next();
      OperationInfo info = operation.getOperationInfo();
      if (!showHidden && !info.isVisibleByUser())
      {
        continue;
      }
      JSONObject entry = new JSONObject();
      entry.put("id", info.getId().toString());
      entry.put("name", info.getName());
      entry.put("descName", info.getDescriptiveName());
      entry.put("module", info.getModuleName().getModuleName());
      entry.put("state", operation.getOperationState().toString());
      entry.put("queuedTime", operation.getQueuedTime());
      // startTime is added only when positive; an operation whose started time is 0 gets no
      // startTime key, so clients must treat that key as optional.
      if (operation.getStartedTime() > 0)
      {
        entry.put("startTime", operation.getStartedTime());
      }
      operations.put(entry);
    }

    ZEPAPIResponse response = new ZEPAPIResponse();
    response.setResponse(new JSONObject().put("operationList", operations));
    return response.setOk();
  }

  /**
   * Declares false, as the license handlers do.
   */
  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
