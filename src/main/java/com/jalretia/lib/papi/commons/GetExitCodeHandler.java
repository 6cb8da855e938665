/*
 * Reports an operation's exit code from the operation log. Two log iterators, one over all
 * operations and one over unfinished ones, are filtered down to entries whose operation id equals
 * the "operationId" parameter. A match in the full log gives that entry's exit code, if it has
 * one. Otherwise, a match in the unfinished log gives Interrupted. Otherwise the response object
 * is empty. The response is marked ok in every case.
 */
package com.jalretia.lib.papi.commons;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationExitStatus;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.core.oplog.LogOperationInfo;
import com.jalretia.modules.core.oplog.OperationLogReader;

import java.util.Iterator;

import org.openzal.zal.lib.Filter;

public class GetExitCodeHandler extends ZEPAPIHandler {

	private final OperationLogReader mOperationLogReader;

    @Inject
	public GetExitCodeHandler(OperationLogReader operationLogReader)
	{
		mOperationLogReader = operationLogReader;
	}

	@Override
	public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
	{		
		ZEPAPIResponse resp = new ZEPAPIResponse();

        final OperationId operationId = context.getOperationId("operationId");

        // Both filtered iterators are created up front, but only the first element of each is ever
        // read.
        final Iterator<LogOperationInfo> allLog = getIteratorFiltered(mOperationLogReader.createAllOperationIterator(), operationId);
        final Iterator<LogOperationInfo> interruptedLog = getIteratorFiltered(mOperationLogReader.createAllUnfinishedOperationIterator(), operationId);

		Container feedback = new ContainerImpl();
		// The full log wins. For example, if the id appears in both logs, the full-log entry is
		// used, and if that entry has no exit code the result is empty; the unfinished log is not
		// consulted.
		if (allLog.hasNext())
        {
            LogOperationInfo element = allLog.next();
            if (element.getExitCode().hasValue())
                feedback.putString("exitCode", element.getExitCode().getValue().toString());
		}
        else if (interruptedLog.hasNext())
        {
            feedback.putString("exitCode", OperationExitStatus.Interrupted.toString());
        }
		
		resp.json().put("response", new JSONObject(feedback));		
		return resp.setOk();
	}

    private Iterator<LogOperationInfo> getIteratorFiltered(Iterator<LogOperationInfo> iterator, final OperationId operationId) {
        // Keeps only entries with an equal operation id; setChildFilter does nothing, so no
        // further filter is chained.
        final Filter<LogOperationInfo> filter = new Filter<LogOperationInfo>() {
            @Override
            public boolean filterOut(LogOperationInfo element) {
                return !element.getOperationId().equals(operationId);
            }

            @Override
            public void setChildFilter(Filter<LogOperationInfo> filter) {

            }
        };
        return new FilteredIterator<>(filter, iterator);
    }
}
