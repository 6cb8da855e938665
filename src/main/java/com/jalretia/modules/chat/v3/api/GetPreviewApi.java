/*
 * Serves the thumbnail preview of a chat file attachment over HTTP. execute first asks this
 * server, through RequestRouter, for the attachment's info, which supplies the sender, the storage
 * kind and the text used for the file name. If the sender's mailbox lives on another server, the
 * whole HTTP exchange is handed to a transparent proxy for that server. Otherwise the preview is
 * read from drive storage and streamed back by sendLargeFileAndCloseStream. Lookup misses are
 * answered with a JSON 404 body of {"error":"not_found"}.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.HttpServerService;
import com.jalretia.lib.NettyUtils;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.TeamTransparentProxy;
import com.jalretia.modules.chat.v3.TeamTransparentProxyFactory;
import com.jalretia.modules.chat.v3.server.TeamReportManager;
import com.jalretia.modules.chat.v3.services.TeamDriveAttachmentManager;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class GetPreviewApi
{
  private final Provisioning               mProvisioning;
  private final TeamDriveAttachmentManager mTeamDriveAttachmentManager;
  private final TeamTransparentProxyFactory   mTeamTransparentProxyFactory;
  private final RequestRouter mRequestRouter;
  private final TeamReportManager               mTeamReportManager;

  @Inject
  public GetPreviewApi(
    Provisioning provisioning,
    TeamDriveAttachmentManager teamDriveAttachmentManager,
    TeamTransparentProxyFactory teamTransparentProxyFactory,
    RequestRouter requestRouter,
    TeamReportManager teamReportManager)
  {
    mProvisioning = provisioning;
    mTeamDriveAttachmentManager = teamDriveAttachmentManager;
    mTeamTransparentProxyFactory = teamTransparentProxyFactory;
    mRequestRouter = requestRouter;
    mTeamReportManager = teamReportManager;
  }

  public void execute(int apiVersion, String userId, FullHttpRequest httpRequest, ChannelHandlerContext ctx, Container parameters)
    throws TimeoutError, SQLException, IOException, URISyntaxException, ServiceUnavailableException, ContainerDecoderException
  {
    String conversationId = parameters.getString("conversation_id");
    String messageID = parameters.getString("message_id");
    // Only the two ids are passed on, to the getAttachmentInfo API. It runs as a non-partial
    // request with this server as both target and source, under the requesting user's id.
    Container request = new ContainerImpl();
    request.putString("conversation_id", conversationId);
    request.putString("message_id", messageID);

    Answer answer = mRequestRouter.processRequest(
      new Request(
        mProvisioning.getLocalServer().getName(),
        mProvisioning.getLocalServer().getName(),
        userId,
        apiVersion,
        "getAttachmentInfo",
        false,
        request)
    );


    // The preview is served only for a 200 answer whose "from" field names an existing account. A
    // sender who is not found, or any non-200 answer, falls through to the 404 at the end.
    if(answer.getHttpStatus() == 200 && mProvisioning.getAccountById(answer.getBody().getString("from")) != null) {
      Account sender = mProvisioning.assertAccountById(answer.getBody().getString("from"));

      // proxy request
      if( ! mProvisioning.getLocalServer().getName().equals(sender.getMailHost()) ) {

        // The sender's mail host holds the file, so the raw HTTP request and channel go to a proxy
        // tagged download_preview. execute returns right after connect and writes no response
        // itself.
        TeamTransparentProxy transparentProxy = mTeamTransparentProxyFactory.create(
          "download_preview",
          sender.getMailHost(),
          ctx,
          httpRequest
        );
        transparentProxy.connect();
        return;
      }

      // share_file_storage picks the backend. Briefcase attachments get a 404 here, and drive
      // attachments are streamed.
      switch (answer.getBody().getString("share_file_storage")) {
        case "briefcase": {
          Container container = new ContainerImpl();
          container.putString("error", "not_found");
          HttpServerService.HttpResponseSender.build(ctx, httpRequest, 404,
              Unpooled.wrappedBuffer(container.toJsonString().getBytes(StandardCharsets.UTF_8)))
            .setContentType("application/json")
            .syncSend();
          break;
        }
        case "drive": {
          // The stream is looked up under the sender's id together with the conversation and
          // message ids, since the attachment belongs to the sender.
          Optional<InputStream> fileChatAttachment = mTeamDriveAttachmentManager.getAttachmentPreviewStream(
            sender.getId(),
            conversationId,
            messageID
          );
          if (!fileChatAttachment.hasValue()) {
            Container container = new ContainerImpl();
            container.putString("error", "not_found");
            HttpServerService.HttpResponseSender.build(ctx, httpRequest, 404,
                Unpooled.wrappedBuffer(container.toJsonString().getBytes(StandardCharsets.UTF_8)))
              .setContentType("application/json")
              .syncSend();
            return;
          }

          // The download name is the attachment text plus a suffix; for example, text "report.pdf"
          // gives report.pdf-thumbnail.jpg.
          sendLargeFileAndCloseStream(
            ctx,
            httpRequest,
            fileChatAttachment.get(),
            answer.getBody().getString("text") + "-thumbnail.jpg"
          );
          break;
        }
      }
    }
    else {
      Container container = new ContainerImpl();
      container.putString("error", "not_found");
      HttpServerService.HttpResponseSender.build(ctx, httpRequest, 404,
          Unpooled.wrappedBuffer(container.toJsonString().getBytes(StandardCharsets.UTF_8)))
        .setContentType("application/json")
        .syncSend();
    }
  }

  /**
   * Streams a JPEG body whose length is not set in a header. The headers go out as a non-full
   * response, and the body is written from the stream afterwards.
   */
  private void sendLargeFileAndCloseStream(
    final ChannelHandlerContext ctx,
    final FullHttpRequest httpRequest,
    final InputStream contentStream,
    final String name
  ) {
    try {
      // The argument true turns on Netty's header validation. Connection: close tells the client
      // the connection ends after this response.
      final DefaultHttpHeaders headers = new DefaultHttpHeaders(true);
      headers.add(HttpHeaderNames.CONNECTION, "close");
      headers.add(HttpHeaderNames.CONTENT_TYPE, "image/jpeg");
      // filename* uses the UTF-8 percent-encoded form. URLEncoder turns spaces into +, so they are
      // rewritten as %20; for example, "my pic-thumbnail.jpg" becomes my%20pic-thumbnail.jpg.
      headers.add(
        HttpHeaderNames.CONTENT_DISPOSITION.toString(),
        "attachment; filename*=UTF-8''" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
      );

      ctx.write(new DefaultHttpResponse(httpRequest.protocolVersion(), HttpResponseStatus.OK, headers));
      NettyUtils.writeStream(ctx, contentStream);
    } catch (final Exception ex) {
      ZEUtils.closeQuietly(contentStream);
      ZELog.chat.err(ZEUtils.exceptionToString(ex));
      mTeamReportManager.doReport(ex);
      ctx.close();
    }
  }

}
