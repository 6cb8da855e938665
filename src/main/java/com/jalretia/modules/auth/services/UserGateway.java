/*
 * Serves the auth HTTP API under /zx/auth as a start/stop service. start registers the AUTH
 * service with the API version service, registers an endpoint builder with the endpoints
 * aggregator, and attaches this channel initializer to the HTTP server for every path under the
 * prefix; stop undoes those steps. For each channel, initChannel adds a handler that passes full
 * HTTP requests to executeRequest. executeRequest drops the prefix segments, hands the remaining
 * path to the API router, writes exactly one response and closes the connection.
 */
package com.jalretia.modules.auth.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.lib.HttpServerService;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.http.routing.netty.ApiRequest;
import com.tordara.jalretia.lib.log.CurrentLogContext;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.endpoints.EndpointsAggregator;
import com.jalretia.modules.auth.endpoints.contracts.EndpointsBuilder;
import com.jalretia.modules.auth.endpoints.contracts.EndpointsBuilderImpl;
import com.jalretia.modules.auth.entities.HttpResponses;
import com.jalretia.modules.auth.services.handlers.UserGatewayApiRouter;
import com.jalretia.modules.core.ApiVersionUtils;
import com.jalretia.modules.core.services.versions.ApiVersionService;
import com.jalretia.modules.core.services.versions.ServiceAlreadyDeployedException;
import com.jalretia.modules.core.services.versions.ServiceDeletionException;
import com.jalretia.modules.core.services.versions.ServiceRegistrationException;
import com.jalretia.modules.core.versioning.APIService;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.openzal.zal.Provisioning;

@Singleton
public class UserGateway extends ChannelInitializer<Channel> implements Service {

  /**
   * MIN_API_VERSION and MAX_API_VERSION bound the supported range of API versions (1 to 2).
   * registerService receives the maximum before the minimum.
   */
  public static final int MIN_API_VERSION = 1;
  public static final int MAX_API_VERSION = 2;
  private static final String PATH = "/zx/auth";
  /**
   * The regex that start registers with the HTTP server, so any path below PATH reaches this
   * initializer.
   */
  private static final String GENERIC_REGEX_PATH = PATH + "/.*";
  public static final String ZM_COOKIE_NAME = "ZM_AUTH_TOKEN";
  public static final String ZX_COOKIE_NAME = "ZX_AUTH_TOKEN";
  private final HttpServerService httpServerService;
  private final Provisioning provisioning;
  private final EndpointsAggregator moduleEndpointsAggregator;
  private final ApiVersionService apiVersionService;
  private final UserGatewayApiRouter userGatewayApiRouter;

  @Inject
  public UserGateway(
    HttpServerService httpServerService,
    Provisioning provisioning,
    EndpointsAggregator moduleEndpointsAggregator,
    ApiVersionService apiVersionService,
    UserGatewayApiRouter userGatewayApiRouter) {
    this.httpServerService = httpServerService;
    this.provisioning = provisioning;
    this.moduleEndpointsAggregator = moduleEndpointsAggregator;
    this.apiVersionService = apiVersionService;
    this.userGatewayApiRouter = userGatewayApiRouter;
  }

  @Override
  public void start()
    throws ServiceStartException
  {
    try {
      apiVersionService
        .registerService(APIService.AUTH, MAX_API_VERSION, MIN_API_VERSION,
          (ignored, ignoredOther) -> {
              moduleEndpointsAggregator.unregister("ZxAuth");
              moduleEndpointsAggregator.register("ZxAuth", this.createEndpointBuilder());
          },
          () -> {
          },
          () -> {}
        );
    } catch (ClusterError | ServiceRegistrationException exception) {
      throw new ServiceStartException("Error registering service on ApiVersionService",exception);
    } catch (ServiceAlreadyDeployedException e) {
      // An already deployed service is only logged, so start continues and still registers the
      // endpoints and the HTTP path.
      ZELog.auth.err(
        ZEUtils.exceptionToString(e)
      );
    }
    moduleEndpointsAggregator.register("ZxAuth", this.createEndpointBuilder());
    httpServerService.register(GENERIC_REGEX_PATH, this);
  }

  /**
   * Builds the ZxAuth endpoints rooted at PATH. Their version check is produced by ApiVersionUtils
   * from the provisioning, the version service and MIN_API_VERSION.
   */
  private EndpointsBuilder createEndpointBuilder()
  {
    return EndpointsBuilderImpl.create(
      ModuleName.AUTH,
      PATH,
      ApiVersionUtils.assertApiVersion(APIService.AUTH, this.provisioning, this.apiVersionService, MIN_API_VERSION)
    );
  }

  @Override
  public void stop() {
    // Teardown runs in reverse order: first no new HTTP traffic, then no endpoints, then the
    // version registration.
    httpServerService.unregister(GENERIC_REGEX_PATH);
    moduleEndpointsAggregator.unregister("ZxAuth");
    try {
      apiVersionService.unregisterService(APIService.AUTH);
    } catch (ClusterError | ServiceDeletionException e) {
      // Deletion failures are only logged as warnings, so stop never throws because of them.
      ZELog.auth.warn(ZEUtils.exceptionToString(e));
    }
  }

  @Override
  protected void initChannel(Channel ch) {
    // Netty's addAfter needs a handler named "handler-initializer" already in the pipeline, and
    // fails if there is none.
    ch.pipeline().addAfter("handler-initializer",
      "user-gateway-http-handler",
      new SimpleChannelInboundHandler<FullHttpRequest>() {
        @Override
        protected void channelRead0(
          ChannelHandlerContext ctx,
          FullHttpRequest httpRequest
        ) {
          try {
            executeRequest(httpRequest, ctx);
          } catch (Exception ex) {
            // Any exception thrown by executeRequest becomes an error response, and the connection
            // is closed once the write finishes.
            ctx.writeAndFlush(HttpResponses.withException(ex))
              .addListener(ChannelFutureListener.CLOSE);
          }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
          ZELog.auth.err(ZEUtils.exceptionToString(cause));
          ctx.close();
        }
      }
    );

  }

  public void executeRequest(
    FullHttpRequest httpRequest,
    ChannelHandlerContext channelHandlerContext
  ) {
    // The log context is begun and frozen with the module name and the request URI. The finally
    // block ends it, even when writing the response throws.
    CurrentLogContext.StackedLogContext logContext = CurrentZeLogContext.current();
    logContext
      .begin()
      .setOperationModuleName("ZxAuth")
      .set("endpoint", httpRequest.uri())
      .freeze();
    try {
      String uri = httpRequest.uri();
      QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
      ZELog.auth.debug("Received request: " + uri);
      // The split drops trailing empty strings. "/zx/auth/login?x=1" gives ["", "zx", "auth",
      // "login"], and both "/zx/auth" and "/zx/auth/" give 3 elements, which leads to an empty
      // router path.
      String[] splitPath = queryStringDecoder.path().split(Pattern.quote("/"));

      Try<HttpResponse> handlerResult;
      // Fewer than three segments, for example "/zx" giving ["", "zx"], cannot contain the prefix,
      // so the request gets a not-found response.
      if (splitPath.length < 3) {
        handlerResult = handleNotFound(uri);
      } else {
        // Try.of captures any exception from routing, so it reaches the failure branch below and
        // does not escape.
        handlerResult = Try.of(() -> handleRequest(httpRequest, channelHandlerContext, splitPath));
      }

      channelHandlerContext
        .writeAndFlush(
          handlerResult.ifFailure(err -> ZELog.auth.err(ZEUtils.exceptionToString(err)))
            .getOrElse(ignored -> HttpResponses.withStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR))
        )
        .addListener(ChannelFutureListener.CLOSE);
    } finally {
      logContext.end();
    }
  }

  /**
   * The original URI, query string included, is logged. The response is a successful Try, so it is
   * not treated as an error below.
   */
  private Try<HttpResponse> handleNotFound(String path) {
    ZELog.auth.warn(String.format("Unknown handler for path %s", path));
    return Try.success(HttpResponses.notFound());
  }

  private HttpResponse handleRequest(
    FullHttpRequest httpRequest,
    ChannelHandlerContext channelHandlerContext,
    String[] splitPath
  ) {
    // skip the leading empty segment and the "zx"/"auth" prefix
    String[] path = Arrays.copyOfRange(splitPath, 3, splitPath.length);
    // Segments 1 and 2 are dropped without being compared to "zx" and "auth". The router sees only
    // the rest, for example ["login"].
    return userGatewayApiRouter.handle(
      ApiRequest.fromFullHttpRequest(
        Arrays.asList(path),
        httpRequest,
        channelHandlerContext
      )
    );
  }
}
