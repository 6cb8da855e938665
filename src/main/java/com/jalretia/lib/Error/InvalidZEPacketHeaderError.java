/*
 * Packet error for INVALID_ZE_PACKET_HEADER that records the header type and length as int details
 * under "header" and "length".
 */
package com.jalretia.lib.Error;

public class InvalidZEPacketHeaderError extends InvalidPacketError {
    public InvalidZEPacketHeaderError(int headerType, int length) {
        super(ErrorCodes.INVALID_ZE_PACKET_HEADER);
        setDetail("header", headerType);
        setDetail("length", length);
    }
}
