/*
 * Raised with the INVALID_XML_REQUEST code and carries no details.
 */
package com.jalretia.lib.Error;

public class InvalidXMLRequestError extends ZxError {
    public InvalidXMLRequestError() {
        super(ErrorCodes.INVALID_XML_REQUEST);
    }
}
