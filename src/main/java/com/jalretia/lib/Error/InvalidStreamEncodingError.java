/*
 * Packet error for INVALID_STREAM_ENCODING that stores the raw encoding byte as the "encoding"
 * detail.
 */
package com.jalretia.lib.Error;

public class InvalidStreamEncodingError extends InvalidPacketError {
    public InvalidStreamEncodingError(final byte encoding) {
        super(ErrorCodes.INVALID_STREAM_ENCODING);
        setDetail("encoding", encoding);
    }
}
