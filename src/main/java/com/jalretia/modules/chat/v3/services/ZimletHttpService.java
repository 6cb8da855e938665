/*
 * Serves resources from deployed zimlet files over HTTP for a fixed set of zimlet names,
 * registered on the shared HTTP server under the /zx/zimlet prefix. Each Netty channel gets a
 * handler that passes the request to an ActivityManager activity, which sets a log context and
 * runs executeRequest. executeRequest answers 304 when If-None-Match equals the digest held by the
 * ZimletCacheManager. Otherwise it sends the resource in the best encoding the client accepts,
 * with an ETag when a digest exists or a long public Cache-Control when it does not. An unmatched,
 * missing or failing request gets a 404, and the connection is closed.
 */
package com.jalretia.modules.chat.v3.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.HttpServerService;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimletFileFactory;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.utils.MimeUtils;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.tika.mime.MediaType;
import org.openzal.zal.Pair;
import org.openzal.zal.ZimletFile;
import org.openzal.zal.tools.JarUtils;

@Singleton
public class ZimletHttpService extends ChannelInitializer implements Service
{
  /**
   * Broad prefix handed to HttpServerService; the exact match is done later by
   * sZimletRequestPattern.
   */
  private static final String PATH = "/zx/zimlet.*";
  /**
   * The zimlet name is appended directly to this path, so it must end with a slash, both for
   * serving and for the cache manager's watcher.
   */
  public static final String ZIMLET_PATH = "/opt/zimbra/zimlets-deployed/";
  /**
   * group(1) is the zimlet, group(2) the resource up to any query.
   * "/zx/zimlet/com_jalretia_team_modern/js/app.js?v=1" gives "com_jalretia_team_modern" and
   * "js/app.js". find() also matches when the pattern is not at the start of the URI.
   */
  private static final Pattern sZimletRequestPattern = Pattern.compile("/zx/zimlet/([^/?]+)/([^?]+)");
  private final HttpServerService                 mHttpServerService;
  private final ZimletFileFactory                 mZimletFileFactory;
  private final ZimletCacheManager                mZimletCacheManager;
  private       ActivityManager mActivityManager;

  /**
   * Serves two roles: the allowlist for zimlet names in requests, and the set the cache manager
   * loads cache lists for.
   */
  private final static HashSet<String> sSupportedZimlets = new HashSet<>(Arrays.asList(
    "com_jalretia_team_modern",
    "com_jalretia_team_classic",
    "com_jalretia_team_classic_staging",
    "com_zimbra_connect_modern",
    "com_zimbra_connect_classic",
    "com_zimbra_connect_classic_staging"
  ));

  @Inject
  public ZimletHttpService(
    final HttpServerService httpServerService,
    final ZimletFileFactory zimletFileFactory,
    final ZimletCacheManagerFactory zimletCacheManagerFactory,
    ActivityManager activityManager
  )
  {
    this.mHttpServerService = httpServerService;
    this.mZimletFileFactory = zimletFileFactory;
    // One manager per service, built with the deployment directory and the allowlist.
    this.mZimletCacheManager =
      zimletCacheManagerFactory.create(ZIMLET_PATH, sSupportedZimlets);
    this.mActivityManager = activityManager;
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
    // Loads the cache lists and starts the directory watcher before the path is registered; the
    // returned promise is not awaited.
    mZimletCacheManager.startWatching();
    mHttpServerService.register(PATH, this);
  }

  @Override
  public void stop()
  {
    mZimletCacheManager.stopWatching();
    mHttpServerService.unregister(PATH);
  }

  @Override
  protected void initChannel(final Channel channel) throws Exception
  {

    // Inserted after the pipeline entry named "handler-initializer"; Netty's addAfter throws if no
    // entry has that name.
    channel.pipeline().addAfter(
      "handler-initializer",
      "zimlet-http-handler",
      new SimpleChannelInboundHandler<FullHttpRequest>() {
        @Override
        protected void channelRead0(
          final ChannelHandlerContext channelHandlerContext,
          final FullHttpRequest httpRequest
        )
        {
          // The request is handed to the ActivityManager rather than processed within channelRead0
          // itself.
          mActivityManager.addActivity(
            () -> {
              // The IP recorded in the log context is derived from the request headers and the
              // channel's remote address.
              final String requesterIp =
                ZEUtils.retrieveIPRequestFromHeaders(
                  httpRequest.headers(),
                  ZEUtils.extractIpFromSocketAddress(channelHandlerContext.channel().remoteAddress())
                );
              final String userAgent = httpRequest.headers().get("User-Agent");
              CurrentZeLogContext
                .begin()
                .setOriginalIp(requesterIp)
                .setUserAgent(userAgent)
                .setOperationModuleName(ModuleName.TEAM.getCommercialName())
                .freeze();
              // end() in finally closes the log context even when executeRequest throws.
              try {
                executeRequest(httpRequest, channelHandlerContext);
              } finally {
                CurrentZeLogContext.end();
              }
            },
            "TeamZimletHttpService"
          );

        }

        @Override
        public void exceptionCaught(
          final ChannelHandlerContext ctx,
          final Throwable cause
        ) throws Exception
        {
          // Any pipeline exception is logged and the connection is dropped without a response.
          ZELog.core.err(ZEUtils.exceptionToString(cause));
          ctx.close();
        }
      }
    );
  }

  @VisibleForTesting
  public void executeRequest(
    final FullHttpRequest httpRequest,
    final ChannelHandlerContext channelHandlerContext
  )
  {
    ZELog.core.debug("Received request: " + httpRequest.uri());
    final Matcher zimletRequestMatcher = sZimletRequestPattern.matcher(httpRequest.uri());
    // The request needs both a pattern match and an allowlisted zimlet name; anything else falls
    // through to the 404 at the end.
    if(zimletRequestMatcher.find() && sSupportedZimlets.contains(zimletRequestMatcher.group(1)))
    {
      try {
        final String zimletName = zimletRequestMatcher.group(1);
        final String zimletResource = zimletRequestMatcher.group(2);
        final ZimletFile zimletFile = mZimletFileFactory.create(ZIMLET_PATH + zimletName);

        // A resource missing from the zimlet gets a 404 before any digest work.
        if(zimletFile.getContent(zimletResource) == null) {
          sendNotFoundAndClose(channelHandlerContext, httpRequest);
          ZELog.chat.warn("Unable to find "+zimletResource+" in zimlet "+zimletName);
          return;
        }

        final Optional<String> cachedDigest =
          this.mZimletCacheManager.getCachedDigest(zimletName, zimletResource);
        // Exact string comparison against If-None-Match, which a client echoes back from the ETag
        // sent further down.
        if(cachedDigest.hasValue() &&
           cachedDigest.get().equals(httpRequest.headers().get("If-None-Match")))
        {
          final HttpServerService.HttpResponseSender response = HttpServerService.HttpResponseSender.build(
            channelHandlerContext,
            httpRequest,
            304,
            Unpooled.EMPTY_BUFFER
          );

          response.addHeader("ETag", cachedDigest.get());
          response.syncSend();
          return;
        }

        // Resources on the zimlet's cache list are never digested here, while every other resource
        // has its digest recomputed on each full response, so its ETag tracks the current content.
        if(!this.mZimletCacheManager.isCacheUrlRelated(zimletName, zimletResource))
        {
          recalculateDigest(zimletFile, zimletName, zimletResource);
        }

        // Server preference order: br before gzip.
        final List<String> compressionOrder = new ArrayList<>();
        compressionOrder.add("br");
        compressionOrder.add("gzip");

        final String clientEncoding = httpRequest.headers().get("Accept-Encoding");

        final List<String> clientEncodingAsList;
        if(clientEncoding != null)
        {
          // Spaces are removed and case is lowered before splitting, so "gzip, deflate, BR"
          // becomes [gzip, deflate, br], and filtering in server order below gives [br, gzip].
          clientEncodingAsList = Arrays.asList(clientEncoding.toLowerCase().replaceAll(" ", "").split(","));
        } else
        {
          clientEncodingAsList = Collections.emptyList();
        }

        final List<String> possibleCompressionCodecs = compressionOrder.stream()
          .filter(clientEncodingAsList::contains)
          .collect(Collectors.toList());

        // identity is always the last candidate, so an uncompressed stream stays possible when the
        // client accepts neither codec.
        possibleCompressionCodecs.add("identity");

        // The zimlet file picks a stream from the candidates and reports the chosen encoding as
        // the pair's first element, which becomes Content-Encoding below.
        final Pair<String, InputStream> resource = zimletFile.getContentStream(zimletResource, possibleCompressionCodecs);

        final byte[] file;
        try {
          // The whole resource is buffered in memory before the response is built, and the stream
          // is closed even if reading fails.
          file = IOUtils.toByteArray(resource.getSecond());
        } finally
        {
          ZEUtils.closeQuietly(resource.getSecond());
        }

        final HttpServerService.HttpResponseSender response = HttpServerService.HttpResponseSender.build(
          channelHandlerContext,
          httpRequest,
          200,
          Unpooled.wrappedBuffer(file)
        );

        response.addHeader("Content-Encoding", resource.getFirst());
        response.setContentType(MimeUtils.detectMimeFromFileNameOrDefault(zimletResource, MediaType.OCTET_STREAM.toString()));

        // Looked up again because recalculateDigest may have just stored a digest.
        final Optional<String> newDigest =
          this.mZimletCacheManager.getCachedDigest(zimletName, zimletResource);
        if(newDigest.hasValue()) {
          response.addHeader("ETag", newDigest.get());
        } else {
          // With no digest to revalidate against, the client is told to cache the response
          // publicly for a fixed long time instead.
          response.addHeader("Cache-Control", "max-age=2419200, public");
        }

        response.syncSend();
        return;
      }
      catch(final Exception e)
      {
        // Any failure while serving is logged and answered with the 404 below.
        ZELog.chat.err(ZEUtils.exceptionToString(e));
      }
    }
    sendNotFoundAndClose(channelHandlerContext, httpRequest);
  }

  private void sendNotFoundAndClose(
    final ChannelHandlerContext channelHandlerContext,
    final FullHttpRequest httpRequest
  )
  {
    // Writes a 404 with no body, then closes the connection.
    channelHandlerContext.writeAndFlush(
      new DefaultFullHttpResponse(
        httpRequest.protocolVersion(),
        HttpResponseStatus.NOT_FOUND
      )
    );

    channelHandlerContext.close();
  }

  private void recalculateDigest(
    final ZimletFile zimletFile,
    final String zimletName,
    final String zimletResource
  )
  {
    DigestInputStream digestInputStream = null;
    try {
      // MD5 is updated as bytes pass through the DigestInputStream.
      digestInputStream = new DigestInputStream(zimletFile.getContentStream(zimletResource), MessageDigest.getInstance("MD5"));
      // Draining into a NullOutputStream feeds every byte to the digest without keeping them.
      IOUtils.copy(digestInputStream, new NullOutputStream());
      // digest() completes the hash, and JarUtils turns the bytes into the printable string used
      // as the ETag.
      final String newDigest = JarUtils.printableByteArray(digestInputStream.getMessageDigest().digest());
      this.mZimletCacheManager.addDigestFor(zimletName, zimletResource, newDigest);
    }
    catch(final Exception e)
    {
      // On failure, any previous digest for the resource stays in the manager.
      ZELog.core.warn(ZEUtils.exceptionToString(e));
    }
    finally
    {
      ZEUtils.closeQuietly(digestInputStream);
    }
  }
}
