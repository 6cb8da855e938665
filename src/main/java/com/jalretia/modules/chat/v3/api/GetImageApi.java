/*
 * Serves avatar images over HTTP for either a user account or a chat room. When the owner lives on
 * this server the bytes are read from the local database; otherwise the request is relayed to the
 * server that owns it. execute decodes the requested name into an id and tries it first as an
 * account id. When no account matches, it treats the id as a room id and resolves the room through
 * the cluster resolver. Both remote paths end in proxyRequest, which fetches the same URI from the
 * owning server and either copies a 200 body back or answers with an empty 404.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.HttpServerService;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.db.sql.UserStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.SQLException;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class GetImageApi
{
  private final Provisioning     mProvisioning;
  private final UserStatements   mUserStatements;
  private final ClusterResolver mClusterResolver;
  private final RoomStatements mRoomStatements;

  @Inject
  public GetImageApi( Provisioning provisioning,
                      UserStatements userStatements,
                      ClusterResolver ClusterResolver,
                      RoomStatements roomStatements )
  {
    mProvisioning = provisioning;
    mUserStatements = userStatements;
    mClusterResolver = ClusterResolver;
    mRoomStatements = roomStatements;
  }

  public void execute( FullHttpRequest httpRequest,
                       ChannelHandlerContext ctx,
                       Container parameters
  ) throws TimeoutError, SQLException, IOException, URISyntaxException
  {
    // image_name arrives Base32-encoded, and the decoded UTF-8 text is an id followed by a dash
    // and a suffix; for example, decoded text "abc-7" gives the id "abc". Only the part after the
    // last dash is dropped, so ids that contain dashes are kept whole. With no dash at all,
    // StringUtils returns the whole string.
    String         imageName      = new String(new Base32().decode(parameters.getString("image_name")), "utf-8");
    String         conversationId = StringUtils.substringBeforeLast(imageName, "-");
    // A null account means the id is not a user, so the block below handles it as a room.
    Account        buddy          = mProvisioning.getAccountById(conversationId);

    if (buddy == null) {
      // Room ids map to the name of the cluster server that hosts them. No mapping means the room
      // is unknown, and the request gets an empty 404.
      Optional<String> server = mClusterResolver.resolveRoom(conversationId);
      if (server.hasValue()) {
        // Only the hosting server has the room image in its database, so a local name match reads
        // it directly and any other server name is proxied.
        if(mProvisioning.getLocalServer().getName().equals(server.get())) {
          RoomType roomType = mRoomStatements.getRoomType(conversationId).getValue();
          Optional<byte[]> roomImage = mRoomStatements.getRoomImage(conversationId, roomType);
          if(roomImage.hasValue()) {
            // Room images are sent as JPEG without the Cache-Control header that user images get
            // below.
            HttpServerService.HttpResponseSender.build(ctx, httpRequest, 200,
                Unpooled.wrappedBuffer(roomImage.getValue()))
              .setContentType("image/jpeg")
              .syncSend();
          }
          else {
            HttpServerService.HttpResponseSender.build(ctx, httpRequest, 404,
                Unpooled.wrappedBuffer(new byte[0]))
              .syncSend();
          }
        } else {
          proxyRequest(httpRequest, ctx, server.getValue());
        }
      } else {
        HttpServerService.HttpResponseSender.build(ctx, httpRequest, 404,
            Unpooled.wrappedBuffer(new byte[0]))
          .syncSend();
      }
      // Stops here so the room path never reaches the account-based server lookup that follows.
      return;
    }

    // An account whose server cannot be determined can be neither served nor proxied, so it is
    // answered with an empty 404.
    Server serverBuddy = mProvisioning.getServer(buddy);
    if (serverBuddy == null) {
      HttpServerService.HttpResponseSender.build(ctx, httpRequest, 404,
          Unpooled.wrappedBuffer(new byte[0]))
        .syncSend();
      return;
    }
    String serverBuddyName = serverBuddy.getName();

    // Servers are compared by name, the same key proxyRequest uses to look up the remote server.
    if(serverBuddyName.equals(mProvisioning.getLocalServer().getName())) {
      Optional<byte[]> userImage = mUserStatements.getUserImage(buddy.getId());
      if (!userImage.hasValue()) {
        HttpServerService.HttpResponseSender.build(ctx, httpRequest, 404,
            Unpooled.wrappedBuffer(new byte[0]))
          .syncSend();
      } else {
        // max-age=2419200 lets clients and shared caches keep the avatar for 28 days (2419200 /
        // 86400).
        HttpServerService.HttpResponseSender.build(ctx, httpRequest, 200,
            Unpooled.wrappedBuffer(userImage.getValue()))
          .addHeader("Cache-Control", "max-age=2419200, public")
          .setContentType("image/jpeg")
          .syncSend();
      }
    }
    else
    {
      proxyRequest(httpRequest, ctx, serverBuddyName);
    }

  }

  /**
   * Sends the incoming request URI again as a GET to the named server and relays the result.
   * server must be a name that Provisioning can resolve to a Server.
   */
  private void proxyRequest(FullHttpRequest httpRequest, ChannelHandlerContext ctx, String server) throws IOException, URISyntaxException {
    Server remoteServer = mProvisioning.getServerByName(server);
    boolean useSSL = remoteServer.isMailModeHttps();
    URL serviceURL = new URL(remoteServer.getServiceURL(httpRequest.uri()));
    // Only the host and the path-with-query of the remote service URL are kept, and the scheme and
    // port are replaced. A remote server in HTTPS mail mode gets https on port 8743; any other
    // gets http on port 8742.
    URL newURL = new URL(useSSL? "https" : "http", serviceURL.getHost(),
                           useSSL? 8743 : 8742, serviceURL.getFile());
    // A new client is created for each call, and the finally block closes it whether or not the
    // fetch succeeds.
    HttpGet httpGet = new HttpGet(newURL.toURI());
    CloseableHttpClient httpclient = HttpClients.createDefault();
    try {
      CloseableHttpResponse response = httpclient.execute(httpGet);

      // Any status other than 200 from the remote server, such as a redirect or a server error, is
      // turned into an empty 404 here.
      if (response.getStatusLine().getStatusCode() == 200) {
        InputStream inputStream = response.getEntity().getContent();
        // The whole remote body is buffered in memory, then written back with the same JPEG type
        // and caching header as a local user image.
        HttpServerService.HttpResponseSender.build(ctx, httpRequest, 200,
            Unpooled.wrappedBuffer(IOUtils.toByteArray(inputStream)))
          .addHeader("Cache-Control", "max-age=2419200, public")
          .setContentType("image/jpeg")
          .syncSend();
      } else {
        HttpServerService.HttpResponseSender.build(ctx, httpRequest, 404,
            Unpooled.wrappedBuffer(new byte[0]))
          .syncSend();
      }
    } finally {
      ZEUtils.closeQuietly(httpclient);
    }
  }

}
