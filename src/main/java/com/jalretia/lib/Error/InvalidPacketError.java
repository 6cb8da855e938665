/*
 * Parent of the EOS, JSON, stream encoding and ZE header errors, each of which passes its own
 * code.
 */
package com.jalretia.lib.Error;

public class InvalidPacketError extends ZxError {
    public InvalidPacketError(ErrorCode code) {
        super(code);
    }
}
