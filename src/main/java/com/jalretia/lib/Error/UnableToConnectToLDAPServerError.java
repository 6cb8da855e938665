/*
 * Error for a failed connection to the LDAP server that records the Zimbra exception's message.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.exceptions.ZimbraException;

public class UnableToConnectToLDAPServerError extends ZxError {
    public UnableToConnectToLDAPServerError(ZimbraException e) {
        super(ErrorCodes.UNABLE_TO_CONNECT_TO_LDAP_SERVER);
        // e must be non-null; a null message is passed through unchanged.
        setDetail("details", e.getMessage());
    }
}
