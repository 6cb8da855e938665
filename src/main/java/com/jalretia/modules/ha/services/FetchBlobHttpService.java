/*
 * A Netty handler registered under one path on start and unregistered on stop. Each request is
 * decoded from its query string, the item is looked up in the account's mailbox, and the matching
 * revision is chosen. The whole content of that revision is then read into memory and sent in one
 * response. Any exception along the way is logged and answered with a 404 and a forced close. The
 * class is marked Sharable and holds only final injected fields, so one instance serves every
 * channel.
 */
package com.jalretia.modules.ha.services;

import com.jalretia.lib.HttpServerService;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.BackupZimbraItemId;
import com.tordara.jalretia.lib.log.ZELog;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Item;
import org.openzal.zal.MailItemType;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;

/**
 * Serves "/zx/fetchblob" on the extension's HTTP server: the blob of one revision of a mail item of
 * a local account, which a replica server on another node asks for (BlobReplicaManager) when the
 * blob lies on a local volume of this server. Parameters: id (a BackupZimbraItemId with its type),
 * accountId and revision; the answer holds the content and its length in X-Content-Length, or 404.
 */
@Singleton
@ChannelHandler.Sharable
public class FetchBlobHttpService extends SimpleChannelInboundHandler<FullHttpRequest> implements Service
{
  private static final String PATH = "/zx/fetchblob";

  private final HttpServerService mHttpServerService;
  private final MailboxManager    mMailboxManager;

  @Inject
  public FetchBlobHttpService(HttpServerService httpServerService, MailboxManager mailboxManager)
  {
    mHttpServerService = httpServerService;
    mMailboxManager = mailboxManager;
  }

  @Override
  public void start()
  {
    mHttpServerService.register(PATH, this);
  }

  @Override
  public void stop()
  {
    mHttpServerService.unregister(PATH);
  }

  @Override
  protected void channelRead0(ChannelHandlerContext context, FullHttpRequest request)
  {
    QueryStringDecoder query = new QueryStringDecoder(request.uri());
    try
    {
      // The cast expects a BackupZimbraItemId. Any other decoded kind throws ClassCastException,
      // which ends as a 404.
      BackupZimbraItemId itemId = (BackupZimbraItemId) BackupItemId.decodeFromStringWithType(parameter(query, "id"));
      // parseInt throws NumberFormatException for a non-numeric revision, which also ends as a
      // 404.
      int revision = Integer.parseInt(parameter(query, "revision"));
      Mailbox mailbox = mMailboxManager.getMailboxByAccountId(parameter(query, "accountId"));
      byte type = MailItemType.UNKNOWN.toByte();
      Item item = mailbox.getItemById(null, itemId.getMailboxId(), type);
      // The current version is used when its modified sequence equals the requested revision;
      // otherwise older revisions are searched by saved sequence. Example: if the current version
      // is at 12 and revision 9 is requested, the loop picks the revision whose saved sequence is
      // 9.
      if (item.getModifiedSequence() != revision)
      {
        item = null;
        // There is no break, so if several revisions share the saved sequence, the last one in the
        // list is used.
        for (Item older : mailbox.getAllRevisions(null, itemId.getMailboxId(), type))
        {
          if (older.getSavedSequence() == revision)
          {
            item = older;
          }
        }
        if (item == null)
        {
          throw new IllegalArgumentException("Revision " + revision + " not found");
        }
      }
      byte[] content;
      // try-with-resources closes the stream even when reading fails. The whole blob is held in
      // memory as one byte array.
      try (InputStream stream = item.getContentStream())
      {
        content = IOUtils.toByteArray(stream);
      }
      // The status is 200 with the array wrapped without copying. X-Content-Length repeats the
      // byte count of that body.
      HttpServerService.HttpResponseSender.build(context, request, 200, Unpooled.wrappedBuffer(content))
        .setContentType("application/octet-stream")
        .addHeader("X-Content-Length", content.length)
        .syncSend();
    }
    catch (Exception e)
    {
      ZELog.ha.warn("Unable to serve blob " + request.uri() + ": " + ZEUtils.exceptionToString(e));
      // Every failure maps to 404 with a null body, so the caller cannot tell a missing revision
      // from a bad parameter. setForceClose closes the connection after this answer.
      HttpServerService.HttpResponseSender.build(context, request, 404, null).setForceClose().syncSend();
    }
  }

  /**
   * Returns only the first value of a query parameter, so a repeated parameter keeps its first
   * value. A missing or empty parameter throws, and the caller turns that into a 404.
   */
  private static String parameter(QueryStringDecoder query, String name)
  {
    List<String> values = query.parameters().get(name);
    if (values == null || values.isEmpty())
    {
      throw new IllegalArgumentException("Missing parameter " + name);
    }
    return values.get(0);
  }
}
