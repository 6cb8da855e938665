/*
 * Receives a chat file upload over HTTP and stores it in Drive as a conversation attachment. When
 * the request head arrives, a byte pipe is attached to the channel and start is queued as a
 * separate activity. The body chunks that follow are pushed into that pipe, and the pipe switches
 * channel auto-read off when full and back on when drained. start checks the URL, version, cookie,
 * share-file setting and quota, then reads the name and description from Content-Disposition. It
 * uploads the pipe's bytes into the user's attachment folder, links the file to a new message id,
 * and forwards an "addFileShare" request to the conversation's server, returning that answer as
 * JSON.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.DriveFileSizeExceeded;
import com.jalretia.lib.Error.InvalidCredentialsError;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.HttpServerService;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.vfs.FileStreamReaderByteBufPipe;
import com.jalretia.modules.chat.v3.server.providers.UserProvider;
import com.jalretia.modules.chat.v3.services.ClusterResolver;
import com.jalretia.modules.chat.v3.services.TeamDriveAttachmentManager;
import com.jalretia.modules.chat.v3.services.TeamHttpService;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveQuotaExceededError;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.drive.utils.DriveNameConflictStrategy;
import com.jalretia.modules.drive.utils.export.DriveNameFormatter;
import com.jalretia.utils.MimeUtils;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.AttributeKey;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;

import org.apache.commons.lang.StringUtils;
import org.apache.tika.mime.MediaType;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * One instance can serve many connections because each request's state lives in a channel
 * attribute; the fields are only set in the constructor.
 */
@ChannelHandler.Sharable
public class SendFileApi extends SimpleChannelInboundHandler<HttpObject>
{
  /**
   * Per-channel slot holding the upload pipe. channelRead0 writes it, start reads it on the
   * activity thread, and channelInactive closes it.
   */
  private static final AttributeKey<FileStreamReaderByteBufPipe> sFileStreamReader = AttributeKey.valueOf("FileStreamReader");

  private final RequestRouter mRequestRouter;
  private final Provisioning  mProvisioning;
  private final ClusterResolver mClusterResolver;
  private final DriveUserFactory mDriveUserFactory;
  private final DriveAccessorProvider mDriveAccessorProvider;
  private final DriveStatements mDriveStatements;
  private final UserProvider mUserProvider;
  private final ActivityManager mActivityManager;
  private final AccountConfig mAccountConfig;
  private final TeamDriveAttachmentManager mTeamDriveAttachmentManager;
  private final TeamUploadOnDriveQuotaChecker mTeamUploadOnDriveQuotaChecker;

  @Inject
  public SendFileApi(
    RequestRouter requestRouter,
    Provisioning provisioning,
    ClusterResolver ClusterResolver,
    DriveUserFactory driveUserFactory,
    DriveAccessorProvider driveAccessorProvider,
    DriveStatements driveStatements,
    UserProvider userProvider,
    ActivityManager activityManager,
    TeamUploadOnDriveQuotaChecker teamUploadOnDriveQuotaChecker,
    ConfigProvider configProvider,
    TeamDriveAttachmentManager teamDriveAttachmentManager
  )
  {
    mRequestRouter = requestRouter;
    mProvisioning = provisioning;
    mClusterResolver = ClusterResolver;
    mDriveUserFactory = driveUserFactory;
    mDriveAccessorProvider = driveAccessorProvider;
    mDriveStatements = driveStatements;
    mUserProvider = userProvider;
    mActivityManager = activityManager;
    mTeamUploadOnDriveQuotaChecker = teamUploadOnDriveQuotaChecker;
    // The account config is fetched once here and reused for every request.
    mAccountConfig = configProvider.getAccountConfig();
    mTeamDriveAttachmentManager = teamDriveAttachmentManager;
  }

  private boolean isStartRequest(HttpObject msg)
  {
    return msg instanceof HttpRequest;
  }

  private boolean isContentMessage(HttpObject msg)
  {
    return msg instanceof HttpContent;
  }

  private boolean isLastContentMessage(HttpObject msg)
  {
    return msg instanceof LastHttpContent;
  }

  @Override
  public void channelInactive(final ChannelHandlerContext ctx) throws Exception
  {
    // A null value means no request head arrived on this channel, so there is nothing to close.
    FileStreamReaderByteBufPipe stream = ctx.channel().attr(sFileStreamReader).get();
    if (stream != null) {
      stream.close();
    }
    super.channelInactive(ctx);
  }

  @Override
  protected void channelRead0(final ChannelHandlerContext ctx, final HttpObject msg) throws Exception
  {
    if (isStartRequest(msg)) {
      // The pipe is sized from Content-Length, read through Netty's HttpHeaders.getContentLength,
      // which throws NumberFormatException when the header is missing or not a number.
      ctx.channel().attr(sFileStreamReader).set(
        new FileStreamReaderByteBufPipe(
          HttpHeaders.getContentLength((HttpRequest) msg),
          new FileStreamReaderByteBufPipe.BufferAvailableHandler()
          {
            @Override
            public void bufferAvailable()
            {
              // Called when the pipe has room again, so the channel resumes reading body chunks.
              ctx.channel().config().setAutoRead(true);
            }

            @Override
            public void bufferFull()
            {
              // Called when the pipe is full; reads pause until the upload drains it, so a fast
              // client cannot fill memory.
              ctx.channel().config().setAutoRead(false);
            }
          },
          60000L)
      );
      // start runs outside the event loop, which stays free to deliver the body chunks the upload
      // reads from the pipe.
      mActivityManager.addActivity(
        () -> {
          HttpRequest request = (HttpRequest) msg;
          String requesterIp =
            ZEUtils.retrieveIPRequestFromHeaders(
              request.headers(),
              ZEUtils.extractIpFromSocketAddress(ctx.channel().remoteAddress())
            );
          String userAgent = request.headers().get("User-Agent");
          // Opens a log context on the activity thread with the client IP and user agent. The IP
          // is taken from the request headers, with the socket address as fallback.
          CurrentZeLogContext
            .begin()
            .setOriginalIp(requesterIp)
            .setUserAgent(userAgent)
            .setOperationModuleName(ModuleName.TEAM.getCommercialName());
          try {
            start(request, ctx);
          }
          finally {
            // start freezes the context only on the failed-credentials path and after
            // authentication succeeds, so only those paths end it here.
            if (CurrentZeLogContext.current().isFrozen()) {
              CurrentZeLogContext.end();
            }
          }
        },
        "Team SendFile Thread"
      );
    }
    else if (isContentMessage(msg)) {
      // A LastHttpContent is also an HttpContent, so the final chunk's bytes are appended before
      // finishWrite marks the end of the stream.
      ctx.channel().attr(sFileStreamReader).get().addContent(((HttpContent) msg).content());
      if (isLastContentMessage(msg)) {
        ctx.channel().attr(sFileStreamReader).get().finishWrite();
      }
    }
    else {
      // Any message that is neither a request head nor body content is rejected by throwing, with
      // its class name as the message.
      throw new RuntimeException(msg.getClass().getCanonicalName());
    }
  }

  public void start(final HttpRequest httpRequest, final ChannelHandlerContext ctx)
  {
    // The query string is stripped before matching. Group 1 holds the API version and group 2
    // holds the API name.
    Matcher matcher = TeamHttpService.sUrlPattern.matcher(ZEUtils.withoutQueryParameters(httpRequest.uri()));

    if (!matcher.matches()) {
      ctx.writeAndFlush(new DefaultFullHttpResponse(httpRequest.protocolVersion(), HttpResponseStatus.BAD_REQUEST));
      ctx.close();
      return;
    }

    int apiVersion = Integer.parseInt(matcher.group(1));

    // Versions below 3 get 400 and the connection is closed.
    if (apiVersion < 3) {
      ctx.writeAndFlush(new DefaultFullHttpResponse(httpRequest.protocolVersion(), HttpResponseStatus.BAD_REQUEST));
      ctx.close();
      return;
    }

    String apiName = matcher.group(2);

    // Any API name other than sendFile throws instead of sending a response.
    if (!apiName.equals("sendFile")) {
      throw new RuntimeException(matcher.group(2));
    }

    UserProvider.AuthenticatedUser user;
    try {
      // A bad cookie gets 401 with an empty body. The log context is frozen first so the
      // activity's finally block ends it.
      user = mUserProvider.authenticateWithCookie(httpRequest);
    }
    catch (InvalidCredentialsError e) {
      CurrentZeLogContext.current().freeze();
      ZELog.chat.warn("Invalid credential error");
      ctx.writeAndFlush(new DefaultFullHttpResponse(
        httpRequest.protocolVersion(),
        HttpResponseStatus.UNAUTHORIZED,
        Unpooled.EMPTY_BUFFER
      ));
      ctx.close();
      return;
    }

    ZELog.chat.debug(ModuleName.TEAM.getCommercialName() + " request: " + httpRequest.uri());
    // From here on, log lines carry the account name, and the frozen context is ended by the
    // activity's finally block.
    CurrentZeLogContext.current().setAccountName(user.getName()).freeze();

    Account account = mProvisioning.assertAccountById(user.getId());
    // Accounts with team chat file sharing disabled get 401.
    if (!mAccountConfig.isTeamChatShareFileEnabled(account)) {
      ctx.writeAndFlush(new DefaultFullHttpResponse(
        httpRequest.protocolVersion(),
        HttpResponseStatus.UNAUTHORIZED,
        Unpooled.EMPTY_BUFFER
      ));
      ctx.close();
      return;
    }

    // The quota check uses the declared Content-Length, so an oversized upload is refused with 413
    // before any body is stored.
    if (!mTeamUploadOnDriveQuotaChecker.canWriteOnDrive(user.getId(), HttpUtil.getContentLength(httpRequest))) {
      ctx.writeAndFlush(new DefaultFullHttpResponse(
        httpRequest.protocolVersion(),
        HttpResponseStatus.REQUEST_ENTITY_TOO_LARGE,
        Unpooled.EMPTY_BUFFER
      ));
      ctx.close();
      return;
    }

    String userId = user.getId();
    // conversation_id and temporary_client_message_id are read with getString; replied_to is
    // optional with a null default.
    Container parameters = TeamHttpService.extractParams(httpRequest);
    String conversationId = parameters.getString("conversation_id");
    String temporaryClientMessageId = parameters.getString("temporary_client_message_id");
    Optional<String> repliedTo = Optional.of(parameters.optString("replied_to", null));

    String filename;
    String description;

    try {
      // The name comes from the extended "filename*" parameter and defaults to "file"; it is then
      // normalized for Drive. The description comes from "description*" and defaults to "". An
      // unparsable header falls back to both defaults.
      ContentDisposition disposition = new ContentDisposition(httpRequest.headers().getAsString(HttpHeaderNames.CONTENT_DISPOSITION));
      filename = DriveNameFormatter.normalizeNameForDrive(ZEUtils.parseUtfHttpHeaderField(disposition.getParameter("filename*"), "file"));
      description = ZEUtils.parseUtfHttpHeaderField(StringUtils.defaultIfEmpty(disposition.getParameter("description*"), ""), "");
    }
    catch (ParseException ex) {
      filename = "file";
      description = "";
    }

    // A description longer than 4096 characters gets 400; the fallback "" always passes.
    if (description.length() > 4096) {
      ctx.writeAndFlush(new DefaultFullHttpResponse(
        httpRequest.protocolVersion(),
        HttpResponseStatus.BAD_REQUEST,
        Unpooled.EMPTY_BUFFER
      ));
      ctx.close();
      return;
    }

    // The type is guessed from the file name first. Only when that fails are the request headers
    // used, with application/octet-stream as the last resort.
    Optional<String> mimeString = MimeUtils.detectMimeFromFileName(filename);
    MediaType mimeType;
    if (mimeString.hasValue()) {
      mimeType = MediaType.parse(mimeString.get());
    }
    else {
      mimeType = ZEUtils.getMimeType(httpRequest.headers(), MediaType.OCTET_STREAM);
    }

    DriveZimbraAccount driveUser = mDriveUserFactory.createFromZimbraAccountId(userId);
    // Drive calls below act as the sudo form of the uploader's Drive user.
    DriveUser requester = mDriveUserFactory.sudoUser(driveUser);
    DriveAccessor driveAccessor = mDriveAccessorProvider.get(driveUser);

    try {
      // The same random id keys the Drive attachment reference and is sent as message_id, which
      // ties the stored file to the chat message.
      String messageId = UUID.randomUUID().toString();
      Optional<DriveNodeId> chatAttachmentFolderForUser =
        mTeamDriveAttachmentManager.getChatAttachmentFolderForUser(userId, conversationId, true);

      // When no attachment folder is found for the conversation, the reply is 404 with
      // {"error":"not_found"} and nothing is uploaded.
      if (!chatAttachmentFolderForUser.hasValue()) {
        ZELog.chat.warn("Conversation " + conversationId + " details not found while retrieving drive folder");
        Container error = new ContainerImpl();
        error.putString("error", "not_found");
        HttpServerService.HttpResponseSender.build(ctx, httpRequest, 404, Unpooled.wrappedBuffer(error.toJsonString().getBytes(
          StandardCharsets.UTF_8))).syncSend();
        return;
      }

      // The 100 Continue reply is sent only after every check has passed, so rejected requests get
      // their final status without it.
      if (HttpUtil.is100ContinueExpected(httpRequest)) {
        ctx.writeAndFlush(new DefaultFullHttpResponse(
          HttpVersion.HTTP_1_1,
          HttpResponseStatus.CONTINUE,
          Unpooled.EMPTY_BUFFER
        ));
      }

      // The upload reads the pipe that channelRead0 fills. A name clash in the folder is resolved
      // by renaming the new file rather than failing.
      DriveNodeId uploadedFile =
        driveAccessor.upload(
          requester,
          chatAttachmentFolderForUser.get(),
          ctx.channel().attr(sFileStreamReader).get(),
          filename,
          mimeType,
          Optional.empty(),
          false,
          DriveNameConflictStrategy.Rename
        );

      // The stored file's info is read back, given the description, and written again, because the
      // upload call takes no description.
      Container info = driveAccessor.info(requester, uploadedFile, Optional.empty(), 7, Optional.empty());
      info.putString("description", description);
      driveAccessor.updateInfo(requester, uploadedFile, info, Optional.empty());
      mDriveStatements.addFileChatAttachmentReference(uploadedFile.getUuid(), conversationId, messageId);

      final Optional<String> destination;
      // One-to-one conversations go to the sender's mail host; other conversations are looked up
      // through ClusterResolver.
      if (TeamUtils.isSingleConversationId(conversationId)) {
        destination = Optional.of(mProvisioning.assertAccountById(userId).getMailHost());
      }
      else {
        destination = mClusterResolver.resolveRoom(conversationId);

        // An unresolved room gets 503 with an empty JSON object, after the file and its reference
        // have already been written.
        if (!destination.hasValue()) {
          ZELog.chat.warn("Send file failed: unknown destination conversation");
          HttpServerService.HttpResponseSender.build(
            ctx,
            httpRequest,
            503,
            Unpooled.wrappedBuffer(new ContainerImpl().toJsonString().getBytes(StandardCharsets.UTF_8))
          ).syncSend();
          return;
        }
      }

      Container container = new ContainerImpl();
      container.putString("file_name", filename);
      container.putString("description", description);
      repliedTo.ifPresent(replied -> container.putString("replied_to", replied));
      container.putString("content_type", mimeType.toString());
      container.putString("message_id", messageId);
      // file_size is read from the pipe once the upload has consumed it.
      container.putLong("file_size", ctx.channel().attr(sFileStreamReader).get().size());
      container.putString("conversation_id", conversationId);
      container.putString("temporary_client_message_id", temporaryClientMessageId);

      // The attachment is announced on the destination server as an addFileShare request from this
      // server, for this user, using the caller's API version.
      Answer message = mRequestRouter.processRequest(
        new Request(
          destination.get(),
          mProvisioning.getLocalServer().getName(),
          userId,
          apiVersion,
          "addFileShare",
          true,
          container
        )
      );

      // The router answer's status and body are sent back to the client as JSON.
      HttpServerService.HttpResponseSender.build(
        ctx,
        httpRequest,
        message.getHttpStatus(),
        Unpooled.wrappedBuffer(message.getBody().toJsonString().getBytes(StandardCharsets.UTF_8))
      )
                                          .setContentType("application/json")
                                          .syncSend();
    }
    catch (DriveQuotaExceededError ex) {
      ZELog.chat.warn("Save on drive quota exceeded: " + ZEUtils.exceptionToString(ex));
      Container error = new ContainerImpl();
      error.putString("error", "drive_quota_exceeded");
      HttpServerService.HttpResponseSender.build(ctx, httpRequest, 403, Unpooled.wrappedBuffer(error.toJsonString().getBytes(
        StandardCharsets.UTF_8))).syncSend();
    }
    catch (DriveFileSizeExceeded ex) {
      ZELog.chat.warn("Save on drive file size exceeded: " + ZEUtils.exceptionToString(ex));
      Container error = new ContainerImpl();
      error.putString("error", "drive_size_exceeded");
      HttpServerService.HttpResponseSender.build(ctx, httpRequest, 403, Unpooled.wrappedBuffer(error.toJsonString().getBytes(
        StandardCharsets.UTF_8))).syncSend();
    }
    catch (DriveError | ServiceUnavailableException | SQLException | TimeoutError | ContainerDecoderException ex) {
      ZELog.chat.warn("Send file failed: " + ZEUtils.exceptionToString(ex));
      HttpServerService.HttpResponseSender.build(
        ctx,
        httpRequest,
        500,
        Unpooled.wrappedBuffer(new ContainerImpl().toJsonString().getBytes(StandardCharsets.UTF_8))
      ).syncSend();
    }
  }
}
