/*
 * Raised with the MIME_MESSAGE_PARSING_ERROR code and carries no details.
 */
package com.jalretia.lib.Error;

public class MIMEMessageParsingError extends ZxError {
    public MIMEMessageParsingError() {
        super(ErrorCodes.MIME_MESSAGE_PARSING_ERROR);
    }
}
