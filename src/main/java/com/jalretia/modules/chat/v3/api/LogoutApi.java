/*
 * Answers a logout with status 200 and an empty JSON body while telling the client to drop both
 * auth cookies. No server-side session is touched, and the response is sent synchronously.
 */
package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.HttpServerService;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class LogoutApi
{

  public LogoutApi()
  {
  }

  public void execute(
    int apiVersion,
    final FullHttpRequest httpRequest,
    final ChannelHandlerContext channelHandlerContext
  )
  {
    HttpServerService.HttpResponseSender.build(
      channelHandlerContext, httpRequest,
      200, Unpooled.wrappedBuffer(new ContainerImpl().toJsonString().getBytes(StandardCharsets.UTF_8))
    )
      .setContentType("application/json")
      .addCookies(Arrays.asList(
        "ZM_AUTH_TOKEN="+ "; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 CET; SameSite=Strict; HttpOnly",
        "ZM_ANONYMOUS_AUTH_TOKEN="+ "; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 CET; SameSite=Strict; HttpOnly"
      ))
      .syncSend();
  }
}
