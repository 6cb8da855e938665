/*
 * Serves the file attached to a chat message over HTTP. execute asks the request router for the
 * message's attachment info, passes back any non-200 answer, looks up the sender's account, and
 * hands the whole request to a proxy when that account's mail host is not this server. Locally,
 * share_file_storage picks between a briefcase document guarded by a secret token and a Drive
 * file. Both paths end in sendLargeFileAndCloseStream, which writes the headers and then streams
 * the body, and the failures handled here answer with a small JSON error body.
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
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.TeamTransparentProxy;
import com.jalretia.modules.chat.v3.TeamTransparentProxyFactory;
import com.jalretia.modules.chat.v3.server.TeamReportManager;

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

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Document;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.ZimbraException;

public class DownloadFileApi
{
  private final Provisioning                mProvisioning;
  private final MailboxManager              mMailboxManager;
  private final RequestRouter               mRequestRouter;
  private final TeamTransparentProxyFactory mTeamTransparentProxyFactory;
  private final TeamReportManager           mTeamReportManager;
  private final TeamDriveDownloadAccessor mTeamDriveDownloadAccessor;

  @Inject
  public DownloadFileApi(
    Provisioning provisioning,
    MailboxManager mailboxManager,
    RequestRouter requestRouter,
    TeamTransparentProxyFactory teamTransparentProxyFactory,
    TeamReportManager teamReportManager,
    TeamDriveDownloadAccessor teamDriveDownloadAccessor
  )
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mRequestRouter = requestRouter;
    mTeamTransparentProxyFactory = teamTransparentProxyFactory;
    mTeamReportManager = teamReportManager;
    mTeamDriveDownloadAccessor = teamDriveDownloadAccessor;
  }

  public void execute(
    int apiVersion,
    String userId,
    FullHttpRequest httpRequest,
    ChannelHandlerContext channelHandlerContext,
    Container parameters
  ) throws TimeoutError, SQLException, IOException, URISyntaxException, JSONException, ServiceUnavailableException, ContainerDecoderException
  {
    String conversationId = parameters.getString("conversation_id");
    String messageId = parameters.getString("message_id");


    Container messageRequest = new ContainerImpl();
    messageRequest.putString("message_id", messageId);
    messageRequest.putString("conversation_id", conversationId);
    // The attachment lookup is addressed to the local server as both target and origin, and its
    // body supplies from, share_file_storage, id, conversation_id, download_secret, text and
    // content_type for the steps below.
    Answer answer = mRequestRouter.processRequest(new Request(
      mProvisioning.getLocalServer().getName(),
      mProvisioning.getLocalServer().getName(),
      userId,
      apiVersion,
      "getAttachmentInfo",
      false,
      messageRequest
    ));

    Container               messageInfo;

    messageInfo = answer.getBody();
    // Any status other than 200 goes back to the client unchanged, with the router's body sent as
    // JSON.
    if(answer.getHttpStatus() != HttpResponseStatus.OK.code())
    {
      HttpServerService.HttpResponseSender.build(
        channelHandlerContext,
        httpRequest,
        answer.getHttpStatus(),
        Unpooled.wrappedBuffer(messageInfo.toJsonString().getBytes(StandardCharsets.UTF_8))
      ).setContentType("application/json").syncSend();
      return;
    }

    // The message sender owns the file, so every storage access below goes through that account;
    // an unknown sender answers 403 with error not_found.
    String sender = messageInfo.getString("from");
    Account ownerAccount = mProvisioning.getAccountById(sender);
    if(ownerAccount == null)
    {
      Container container = new ContainerImpl();
      container.putString("error", "not_found");
      HttpServerService.HttpResponseSender.build(
        channelHandlerContext,
        httpRequest,
        HttpResponseStatus.FORBIDDEN.code(),
        Unpooled.wrappedBuffer(container.toJsonString().getBytes(StandardCharsets.UTF_8))
      ).setContentType("application/json").syncSend();
      return;
    }

    // When the owner's mail host is another server, the raw request and channel go to a proxy for
    // that host, and nothing is written to the client here.
    if(!ownerAccount.getMailHost().equals(mProvisioning.getLocalServer().getName()))
    {
      TeamTransparentProxy proxy = mTeamTransparentProxyFactory.create(
        "download_file",
        ownerAccount.getMailHost(),
        channelHandlerContext,
        httpRequest
      );
      proxy.connect();
      return;
    }

    // The briefcase backend is reached through download_secret, and the drive backend is keyed by
    // the message's conversation_id and id.
    switch(messageInfo.getString("share_file_storage"))
    {
      case "briefcase":
        legacyFileDownload(
          httpRequest,
          channelHandlerContext,
          messageInfo,
          userId,
          ownerAccount
        );
        return;

      case "drive":
        driveFileDownload(
          httpRequest,
          channelHandlerContext,
          messageInfo,
          userId,
          ownerAccount
        );
        return;
    }
  }

  private void driveFileDownload(
    FullHttpRequest httpRequest,
    ChannelHandlerContext channelHandlerContext,
    Container messageInfo,
    String requester,
    Account ownerAccount
  ) throws SQLException
  {
    // Metadata is fetched before the stream is opened, so a missing file answers 404 without
    // opening anything; a stream that cannot be opened also answers 404.
    Optional<TeamDriveDownloadAccessor.DriveFileInfo> info = mTeamDriveDownloadAccessor.fileInfo(
      ownerAccount,
      messageInfo.getString("conversation_id"),
      messageInfo.getString("id")
    );

    if(!info.hasValue())
    {
      sendNotFound(httpRequest, channelHandlerContext);
      return;
    }

    Optional<InputStream> inputStream = mTeamDriveDownloadAccessor.openFile(
      ownerAccount,
      messageInfo.getString("conversation_id"),
      messageInfo.getString("id")
    );

    if(!inputStream.hasValue())
    {
      sendNotFound(httpRequest, channelHandlerContext);
      return;
    }

    ZELog.chat.debug("User " + requester + " downloads " + info.get().getDriveNodeId().toString() + " from Drive");
    // Name, MIME type and length all come from the Drive metadata, not from the message.
    sendLargeFileAndCloseStream(
      channelHandlerContext,
      httpRequest,
      inputStream.get(),
      info.get().getFilename(),
      info.get().getMimeType(),
      info.get().getSize()
    );
  }

  private void legacyFileDownload(
    FullHttpRequest httpRequest,
    ChannelHandlerContext channelHandlerContext,
    Container messageInfo,
    String requester,
    Account ownerAccount
  )
  {
    // download_secret has the form item id, slash, token, and the split limit of 2 keeps any later
    // slashes in the token, so "42/ab/c" gives item 42 and token "ab/c".
    String[] tokens = messageInfo.getString("download_secret").split("/", 2);
    int itemId = Integer.parseInt(tokens[0]);
    String secretToken = tokens[1];

    try
    {
      Mailbox mbox = mMailboxManager.getMailboxByAccount(ownerAccount);
      Document document = mbox.getItemById(mbox.newOperationContext(), itemId, (byte) 8).toDocument();

      Item.CustomMetadata customMetadata = document.getCustomData("chat-share");
      // Access needs stored chat-share metadata with a non-empty secretToken equal to the token
      // from the message. The emptiness test matters because a download_secret of "42/" yields an
      // empty token, which would otherwise match an empty stored value.
      if(customMetadata == null
         || StringUtils.isEmpty(customMetadata.get("secretToken"))
         || !secretToken.equals(customMetadata.get("secretToken")))
      {
        Container container = new ContainerImpl();
        container.putString("error", "not_allowed");
        HttpServerService.HttpResponseSender.build(
          channelHandlerContext,
          httpRequest,
          HttpResponseStatus.FORBIDDEN.code(),
          Unpooled.wrappedBuffer(container.toJsonString().getBytes(StandardCharsets.UTF_8))
        ).setContentType("application/json").syncSend();
        return;
      }

      ZELog.chat.debug("User " + requester + " downloads document " + itemId + " from the briefcase");
      // On this path the type comes from the message's content_type and the length comes from the
      // document.
      sendLargeFileAndCloseStream(
        channelHandlerContext,
        httpRequest,
        document.getContentStream(),
        // file name taken from the message text, without double quotes
        messageInfo.getString("text").replaceAll("\"", ""),
        messageInfo.getString("content_type"),
        document.getSize()
      );
    }
    catch(NoSuchAccountException e)
    {
      // A missing account while reading the mailbox answers 404.
      sendNotFound(httpRequest, channelHandlerContext);
    }
    catch(ZimbraException e)
    {
      // Any other ZimbraException answers 403 with not_allowed.
      Container container = new ContainerImpl();
      container.putString("error", "not_allowed");
      HttpServerService.HttpResponseSender.build(
        channelHandlerContext,
        httpRequest,
        HttpResponseStatus.FORBIDDEN.code(),
        Unpooled.wrappedBuffer(container.toJsonString().getBytes(StandardCharsets.UTF_8))
      ).setContentType("application/json").syncSend();
    }
  }

  /**
   * Shared 404 reply with error not_found, used by both storage paths.
   */
  private void sendNotFound(
    FullHttpRequest httpRequest,
    ChannelHandlerContext channelHandlerContext
  )
  {
    Container container = new ContainerImpl();
    container.putString("error", "not_found");
    HttpServerService.HttpResponseSender.build(
      channelHandlerContext,
      httpRequest,
      HttpResponseStatus.NOT_FOUND.code(),
      Unpooled.wrappedBuffer(container.toJsonString().getBytes(StandardCharsets.UTF_8))
    ).setContentType("application/json").syncSend();
  }

  /**
   * Sends the headers, then streams the body. On any exception the stream is closed here, and the
   * error is logged and reported, and the connection is closed.
   */
  private void sendLargeFileAndCloseStream(
    final ChannelHandlerContext ctx,
    final FullHttpRequest httpRequest,
    final InputStream contentStream,
    final String name,
    final String contentType,
    long size
  )
  {
    try
    {
      DefaultHttpHeaders headers = new DefaultHttpHeaders(true);
      headers.add(HttpHeaderNames.CONNECTION, "close");
      // Content-Length comes from the caller's size, so it has to match the bytes the stream
      // yields, and Connection: close ends the exchange after the body.
      headers.add(HttpHeaderNames.CONTENT_LENGTH, size);
      headers.add(HttpHeaderNames.CONTENT_TYPE, contentType);
      // The name is sent in the UTF-8 filename* form. URLEncoder turns a space into +, which is
      // then rewritten as %20, so "my report.pdf" becomes my%20report.pdf, while a literal + in
      // the name was already encoded as %2B and is left alone.
      headers.add(
        HttpHeaderNames.CONTENT_DISPOSITION,
        "attachment; filename*=UTF-8''" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
      );
      // Only the header part is written here, and NettyUtils.writeStream sends the body on the
      // same context.
      ctx.write(new DefaultHttpResponse(httpRequest.protocolVersion(), HttpResponseStatus.OK, headers));
      NettyUtils.writeStream(ctx, contentStream);
    }
    catch(Exception e)
    {
      ZEUtils.closeQuietly(contentStream);
      ZELog.chat.err(ZEUtils.exceptionToString(e));
      mTeamReportManager.doReport(e);
      ctx.close();
    }
  }
}
