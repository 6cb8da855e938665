/*
 * Stops or dequeues every operation that belongs to this handler's module. It visits all
 * operations held by the operation manager and calls stopOrRemove on each one whose module name
 * equals the one given at construction. It always answers ok with a fixed message, even when no
 * operation matched.
 */
package com.jalretia.lib.papi.commons;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Visitor;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.operations.StatefulOperation;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

public class DoStopAllOperationsHandler extends ZEPAPIHandler {

	private final ModuleName mModuleName;
    private final OperationManager mOperationManager;

    public DoStopAllOperationsHandler(ModuleName moduleName, OperationManager operationManager)
    {
        mModuleName = moduleName;
        mOperationManager = operationManager;
    }

	@Override
	public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
		final ZEPAPIResponse resp = new ZEPAPIResponse();

        mOperationManager.visitOperations(new Visitor<StatefulOperation>() {
            @Override
            public void visit(StatefulOperation element) {
                // ModuleName is compared with equals; operations of other modules are left
                // untouched.
                if (element.getOperationInfo().getModuleName().equals(mModuleName))
                    element.stopOrRemove();
            }
        });

		// The message is fixed and is sent even when nothing matched; it says a stop was
		// submitted, not that anything has finished.
		resp.json().put("message", "Operation queue cleared. Stop command submitted to running operation.");
		resp.setOk();
		
		return resp;
	}
}
