/*
 * Packet error for INVALID_EOS that stores the value in hex, so 255 becomes "ff" and -1 becomes
 * "ffffffff".
 */
package com.jalretia.lib.Error;

public class InvalidEOSError extends InvalidPacketError {
    public InvalidEOSError(int eos) {
        super(ErrorCodes.INVALID_EOS);
        setDetail("packet", Integer.toHexString(eos));
    }
}
