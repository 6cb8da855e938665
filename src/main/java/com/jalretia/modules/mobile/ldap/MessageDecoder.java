/*
 * Frames LDAP messages out of a Netty byte stream. Each call checks that a whole BER-encoded
 * SEQUENCE is buffered, copies exactly those bytes, and parses them into an UnboundID LDAPMessage
 * that is passed down the pipeline. If too few bytes are present, the reader index is restored so
 * Netty can call again once more data arrives. Oversize or unparsable messages close the channel.
 */
package com.jalretia.modules.mobile.ldap;

import com.unboundid.asn1.ASN1StreamReader;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.tordara.jalretia.lib.log.ZELog;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.openzal.zal.Utils;

public class MessageDecoder extends ByteToMessageDecoder {

  /**
   * Upper bound on the content length, taken from the SDK's default connection options.
   */
  private static final int MAX_MESSAGE_SIZE = new LDAPConnectionOptions().getMaxMessageSize();

  @Override
  protected void decode( ChannelHandlerContext ctx, ByteBuf in, List<Object> out ) throws Exception {
    // At least five readable bytes are needed before the tag and length header are inspected.
    if( in.readableBytes() < 5 ) {
      return;
    }

    in.markReaderIndex();

    byte magic = in.readByte();
    if( magic != (byte) 0x30 ) {
      ZELog.mobile.err("LDAPMessageDecoder Invalid magic value: " + magic);
      return;
    }

    // Short form example: 0x30 0x0C gives requestLen 12 and countLen 1, so messageLen is 1+1+12 =
    // 14.
    long requestLen = in.readUnsignedByte();
    int countLen = 0;
    if( requestLen < 128 ) {
      countLen = 1;
    } else {
      // In the long form the low seven bits give how many length octets follow, e.g. 0x82 means
      // two; only 1 to 4 are accepted.
      countLen = (int) requestLen - 0x80;
      if( countLen < 1 || countLen > 4 ) {
        ZELog.mobile.err("LDAPMessageDecoder Invalid length size: " + countLen);
        return;
      }
      if( in.readableBytes() < countLen ) {
        in.resetReaderIndex();
        return;
      }
      requestLen = 0;

      for( int i = 0, j = countLen - 1; i < countLen; i++, j-- ) {
        requestLen += ((long) in.readUnsignedByte()) << (j * 8);
      }
      if( requestLen > MAX_MESSAGE_SIZE ) {
        ZELog.mobile.err("LDAPMessageDecoder Message too long: " + requestLen);
        ctx.close();
        return;
      }

      // Adds the 0x8n byte itself, so 0x30 0x82 0x01 0x2C gives requestLen 300, countLen 3 and
      // messageLen 1+3+300 = 304.
      countLen += 1;
    }

    long messageLen = 1 + countLen + requestLen;
    // Rewinds to the tag so that the copied array holds the full encoding that readFrom parses,
    // header included.
    in.resetReaderIndex();


    if( in.readableBytes() < messageLen ) {
      return;
    }
    byte[] decoded = new byte[(int) messageLen];
    in.readBytes( decoded );

    try {
      LDAPMessage ldapMessage =
          LDAPMessage.readFrom( new ASN1StreamReader( new ByteArrayInputStream( decoded ) ), true );
      out.add(ldapMessage );
    } catch( LDAPException ex ) {
      ZELog.mobile.err( Utils.exceptionToString( ex ) );
      ctx.close();
    }
  }
}
