/*
 * Executes a batch of API calls given as a JSON array named requests and collects their responses
 * in the same order. Each element becomes a new request context. The context copies the caller's
 * origin and authentication flags, takes module and action from the element, and passes every
 * element field as a string parameter. It is dispatched through the PublicAPIManager, and the
 * response is tagged with the element's id. The loop runs the requests one after another on the
 * calling thread.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.PublicAPIManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;

public class DoHandleParallelRequestsHandler extends ZEPAPIHandler {

  private final Provisioning mProvisioning;
  private final PublicAPIManager mPapiManager;

  @Inject
  public DoHandleParallelRequestsHandler(Provisioning provisioning, PublicAPIManager papiManager) {
    mProvisioning = provisioning;
    mPapiManager  = papiManager;
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context){
    return true;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse response = new ZEPAPIResponse();
    JSONObject respObj = new JSONObject();
    JSONArray responsesArray = new JSONArray();
    JSONArray requestsArray = context.getJSONArray("requests");
    for (int i = 0; i < requestsArray.length(); i++) {
      JSONObject tmpObj = requestsArray.getJSONObject(i);
      HashMap<String, String> requestParams = new HashMap<>();
      // Every value, nested objects included, is stored through toString, so the inner handlers
      // also see module, action and id among their parameters.
      for (Map.Entry<String, Object> mapEntry : tmpObj.getPrivateMap().entrySet()) {
        requestParams.put(mapEntry.getKey(), mapEntry.getValue().toString());
      }
      ZEPAPIContext newContext = new ZEPAPIContext(
              context.getOrigin(),
              tmpObj.getString("module"),
              tmpObj.getString("action"),
              requestParams,
              null,
              context.isAuth(),
              context.isAdmin(),
              context.isDelagatedAdmin(),
              context.getAuthAccount(),
              mProvisioning
      );
      ZEPAPIResponse partialResponse = handleSingleRequest(tmpObj.getString("id"), newContext);
      responsesArray.put(partialResponse.json());
    }
    respObj.put("responses", responsesArray);
    response.setResponse(respObj);
    return response.setOk();
  }

  public ZEPAPIResponse handleSingleRequest(final String id, final ZEPAPIContext context) {
    ZEPAPIResponse response = mPapiManager.execPAPIRequest(context);
    // A response without the ok key is marked ok; one that already sets ok, true or false, keeps
    // its value.
    if (!response.json().has(ZEPAPIResponse.OK_KEY)) {
      response.setOk();
    }
    // The id lets the caller match each entry in the responses array to its request.
    return response.setId(id);
  }
}
