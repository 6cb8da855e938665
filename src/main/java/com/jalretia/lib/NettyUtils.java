/*
 * Streams an InputStream to a Netty channel in chunks of at most 64 KiB. Each call reads one chunk
 * and writes it, and the write's completion listener calls writeStream again, so one chunk is in
 * flight at a time. At end of stream or after a failure, the channel and the stream are closed.
 */
package com.jalretia.lib;

import com.tordara.jalretia.lib.log.ZELog;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.io.InputStream;

public interface NettyUtils
{
  static void writeStream(ChannelHandlerContext ctx, InputStream contentStream)
    throws IOException
  {
    ByteBuf byteBuf = Unpooled.buffer(65536);
    try {
      byteBuf.writeBytes(contentStream, byteBuf.capacity());
    } catch (IOException ex) {
      byteBuf.release();
      throw ex;
    }

    // No bytes read means end of stream, so pending writes are flushed and the channel and stream
    // closed.
    if (byteBuf.writerIndex() == 0) {
      byteBuf.release();
      ctx.flush()
         .close();
      ZEUtils.closeQuietly(contentStream);
      return;
    }

    // Ownership of byteBuf passes to the write, so it is not released here.
    ctx.writeAndFlush(byteBuf)
       .addListener(
         future -> {
           if (future.isSuccess()) {
             try {
               writeStream(ctx, contentStream);
             } catch (IOException ex) {
               ZELog.chat.warn("Download failed: " + ex.getMessage());
               ctx.close();
               ZEUtils.closeQuietly(contentStream);
             }
           } else {
             ZELog.chat.warn("Download failed: " + future.cause()
                                                         .getMessage());
             ZELog.chat.debug("Download failed: " + ZEUtils.exceptionToString(future.cause()));
             ctx.close();
             ZEUtils.closeQuietly(contentStream);
           }
         }
       );
  }
}
