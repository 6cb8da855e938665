package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.HttpServerService;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

import java.nio.charset.StandardCharsets;

import org.openzal.zal.Provisioning;

/**
 * Tells the meeting page whether the address a guest typed belongs to an account of this mail
 * system, whose owner should log in instead of joining as a guest. It needs no authentication.
 *
 * { "email":"..." } answers { "status":"ok" } for an account, { "status":"unknown_email_address" }
 * otherwise, and 400 without an address.
 */
public class CheckMeetingEmailApi
{
  private final Provisioning mProvisioning;

  @Inject
  public CheckMeetingEmailApi(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  public void execute(
    FullHttpRequest httpRequest,
    ChannelHandlerContext channelHandlerContext,
    Container payload
  )
  {
    final Container answer = new ContainerImpl();
    final int status;
    final String email = payload.optString("email", "").trim();
    if (!TeamUtils.isPossibleEmailAddress(email))
    {
      status = 400;
      answer.putString("error", "bad_request");
      answer.putString("__debug_info", "A valid email is required");
    }
    else
    {
      status = 200;
      answer.putString("status", mProvisioning.getAccountByName(email) != null ? "ok" : "unknown_email_address");
    }
    HttpServerService.HttpResponseSender.build(
      channelHandlerContext,
      httpRequest,
      status,
      Unpooled.wrappedBuffer(answer.toJsonString().getBytes(StandardCharsets.UTF_8))
    ).setContentType("application/json").setForceClose().syncSend();
  }
}
