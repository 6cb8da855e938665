/*
 * Error at ERROR severity for a refused IP change.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class ForbiddenIpChange extends ZxError {

    /**
     * Records the requested IP under the ip key.
     */
    public ForbiddenIpChange( String requestedIp ) {
        super( SeverityLevel.ERROR, ErrorCodes.FORBIDDEN_IP_CHANGE );
        setDetail( "ip",requestedIp );
    }

    /**
     * Attaches no ip detail, for callers that have no requested address.
     */
    public ForbiddenIpChange() {
        super( SeverityLevel.ERROR, ErrorCodes.FORBIDDEN_IP_CHANGE );
    }
}
