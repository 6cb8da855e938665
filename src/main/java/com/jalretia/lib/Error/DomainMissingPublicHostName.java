/*
 * Error naming a domain that lacks a public host name, stored under the domain key.
 */
package com.jalretia.lib.Error;

public class DomainMissingPublicHostName extends ZxError {
    public DomainMissingPublicHostName( String domainName ) {
        super(ErrorCodes.DOMAIN_IS_MISSING_PUBLIC_HOST_NAME );
        setDetail( "domain", domainName );
    }
}
