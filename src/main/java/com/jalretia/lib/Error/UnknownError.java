/*
 * Generic error carrying the UNKNOWN_ERROR code and no details.
 */
package com.jalretia.lib.Error;

public class UnknownError extends ZxError
{
    public UnknownError() { super( ErrorCodes.UNKNOWN_ERROR ); }
}
