/*
 * Invalid-packet error for a version mismatch, storing both strings under the details "current"
 * and "version".
 */
package com.jalretia.lib.Error;

public class VersionDiffersError extends InvalidPacketError {
    public VersionDiffersError(String current, String version) {
        super(ErrorCodes.VERSION_DIFFERS);
        setDetail( "current", current );
        setDetail( "version", version );
    }
}
