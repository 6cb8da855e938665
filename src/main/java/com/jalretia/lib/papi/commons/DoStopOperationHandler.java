/*
 * Stops one operation chosen by the "operationId" parameter. It parses the id, fetches the
 * operation from the operation manager, logs its info, calls stopOrRemove, and answers ok with the
 * id in the message. The response only says the stop command was submitted, not that the operation
 * has ended.
 */
package com.jalretia.lib.papi.commons;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.operations.StatefulOperation;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

public class DoStopOperationHandler extends ZEPAPIHandler {

	private final OperationManager mOperationManager;

    public DoStopOperationHandler(OperationManager operationManager)
    {
        mOperationManager = operationManager;
    }

	@Override
	public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
        // Reads the raw parameter and parses it with OperationId.fromString.
        OperationId operationId = OperationId.fromString(context.getParameter("operationId"));

		StatefulOperation op = mOperationManager.getOperationById(operationId);
		
        ZELog.core.info("Operation stopped by user " + op.getOperationInfo().toString());

        // Called after the log line, so the logged info reflects the operation before it is told
        // to stop.
        op.stopOrRemove();

		ZEPAPIResponse resp = new ZEPAPIResponse();
		resp.json().put("message" , "Stop command submitted to operation " + operationId);
		resp.setOk();
		return resp;
	}
}
