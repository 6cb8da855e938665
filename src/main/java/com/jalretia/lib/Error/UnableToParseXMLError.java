/*
 * Error wrapping an XML parse failure. It calls getMessage on err, so err must not be null.
 */
package com.jalretia.lib.Error;

public class UnableToParseXMLError extends ZxError {
    public UnableToParseXMLError(Throwable err){
        super(ErrorCodes.UNABLE_TO_PARSE_XML);
        setDetail("details", err.getMessage());
    }
}
