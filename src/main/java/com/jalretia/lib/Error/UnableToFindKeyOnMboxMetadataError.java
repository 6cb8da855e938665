/*
 * Account-config error for a key that is missing from mailbox metadata; it records the key, the
 * numeric mailbox id and an error text.
 */
package com.jalretia.lib.Error;

public class UnableToFindKeyOnMboxMetadataError extends AccountConfigError {
    public UnableToFindKeyOnMboxMetadataError( String key, int mboxid, String error ) {
        super( ErrorCodes.UNABLE_TO_FIND_KEY_ON_MAILBOX_METADATA );
        setDetail( "error", error );
        setDetail( "mbox", mboxid );
        setDetail( "key", key );
    }
}
