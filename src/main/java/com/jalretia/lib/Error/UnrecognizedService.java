/*
 * Error at ERROR severity for an unrecognised service, storing the service name under detail
 * "service".
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class UnrecognizedService extends ZxError {
    public UnrecognizedService(String service) {
        super( SeverityLevel.ERROR, ErrorCodes.UNRECOGNIZED_SERVICE );
        setDetail("service", service);
    }
}
