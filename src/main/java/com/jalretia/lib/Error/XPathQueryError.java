/*
 * Error carrying the XPATH_GENERIC_ERROR code and no details.
 */
package com.jalretia.lib.Error;

public class XPathQueryError extends ZxError {
    public XPathQueryError() {
        super( ErrorCodes.XPATH_GENERIC_ERROR );
    }
}
