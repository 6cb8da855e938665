/*
 * Describes one operation chosen by the "operationId" parameter. It looks the operation up in the
 * operation manager and returns its name, descName, id and state, all as strings, under the
 * response.
 */
package com.jalretia.lib.papi.commons;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.operations.StatefulOperation;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

public class GetOperationHandler extends ZEPAPIHandler {

	private final OperationManager mOperationManager;

    public GetOperationHandler(OperationManager operationManager)
    {
        mOperationManager = operationManager;
    }

	@Override
	public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
	{
		ZEPAPIResponse resp = new ZEPAPIResponse();

        OperationId operationId = context.getOperationId("operationId");

		// The operation comes from the live operation manager, so only operations it currently
		// holds can be described.
		StatefulOperation op = mOperationManager.getOperationById(operationId);
		JSONObject response = new JSONObject();

        OperationInfo operationInfo = op.getOperationInfo();
		response.put("name", operationInfo.getName());
		response.put("descName", operationInfo.getName());
		// "id" comes from the operation info's toString, not from the id parameter that was passed
		// in.
		response.put("id", operationInfo.toString());
		response.put("state", op.getOperationState().toString());

		resp.setResponse(response);
		
		return resp.setOk();
	}
}
