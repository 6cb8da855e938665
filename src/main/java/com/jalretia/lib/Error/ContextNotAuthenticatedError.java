/*
 * Error with the CONTEXT_NOT_AUTHENTICATED code, recording the context's toString() as a detail,
 * so the context passed in must be non-null.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.papi.ZEPAPIContext;

public class ContextNotAuthenticatedError extends ZxError
{
	public ContextNotAuthenticatedError(ZEPAPIContext context)
	{
		super(ErrorCodes.CONTEXT_NOT_AUTHENTICATED);
		this.setDetail("context", context.toString());
	}
}
