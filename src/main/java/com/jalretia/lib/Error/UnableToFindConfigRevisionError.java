/*
 * Account-config error that names a configuration whose revision cannot be found.
 */
package com.jalretia.lib.Error;

public class UnableToFindConfigRevisionError extends AccountConfigError {
    public UnableToFindConfigRevisionError( String config ) {
        super( ErrorCodes.UNABLE_TO_FIND_CONFIG_REVISION );
        setDetail( "config", config );
    }
}
