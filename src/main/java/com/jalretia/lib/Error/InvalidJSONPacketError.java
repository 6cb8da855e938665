/*
 * Packet error raised with the INVALID_JSON code and no details.
 */
package com.jalretia.lib.Error;

public class InvalidJSONPacketError extends InvalidPacketError {
    public InvalidJSONPacketError() {
        super(ErrorCodes.INVALID_JSON);
    }
}
