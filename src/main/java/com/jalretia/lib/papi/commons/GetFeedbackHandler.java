/*
 * Returns the current state of an operation and, for a running one, its feedback. It reads "wait",
 * "operationId" and "timeout", with defaults of false for wait and 30000 for timeout. An unknown
 * id gives an encoded error response instead of an exception. QUEUED, STOPPING and DISMISSED give
 * a container holding only the state. Any other state asks the feedback provider for data,
 * blocking with the timeout when wait is true, and labels the result STARTED.
 */
package com.jalretia.lib.papi.commons;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.operations.OperationState;
import com.jalretia.lib.operations.StatefulOperation;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

public class GetFeedbackHandler extends ZEPAPIHandler {

	private final OperationManager mOperationManager;

    public GetFeedbackHandler(OperationManager operationManager)
    {
        mOperationManager = operationManager;
    }

	@Override
	public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
	{
		ZEPAPIResponse resp = new ZEPAPIResponse();

		boolean wait = context.getBoolean("wait", false);
        OperationId operationId = context.getOperationId("operationId");
		// The timeout is used only when wait is true, where it is passed to waitFeedback.
		long timeout = context.getLong("timeout", 30000);
		
		StatefulOperation operation;
		try {
			operation = mOperationManager.getOperationById(operationId);
		}
        catch(OperationNotFoundError ex) {
            ZELog.core.debug(ZEUtils.exceptionToString(ex));
			return encodeError(ex);
		}
		
		Container feedback;

		switch (operation.getOperationState())
        {
            case QUEUED:
                feedback = new ContainerImpl();
                feedback.putString("state", OperationState.QUEUED.toString());
                break;

            case STOPPING:
                feedback = new ContainerImpl();
                feedback.putString("state", OperationState.STOPPING.toString());
                break;

            case DISMISSED:
                feedback = new ContainerImpl();
                feedback.putString("state", OperationState.DISMISSED.toString());
                break;

            // Every state not listed above lands here and is reported as STARTED, whatever its
            // real value. This "state" entry overwrites any "state" the provider's container
            // already held.
            default:
                if (wait)
                    feedback = operation.getFeedbackProvider().waitFeedback(timeout);
                else
                    feedback = operation.getFeedbackProvider().getFeedback();
                feedback.putString("state", OperationState.STARTED.toString());
                break;
        }

		resp.json().put("response", new JSONObject(feedback));		
		return resp.setOk();
	}
}
