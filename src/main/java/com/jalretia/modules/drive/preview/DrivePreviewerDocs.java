/*
 * Produces a document preview by opening a WebSocket session to a rendering server chosen per
 * document, asking it to load the file through an access-token URL, and then requesting one tile
 * sized to the preview. buildPreview blocks on a promise that asyncConnect creates and hands to
 * the inner WebSocketClientHandler. The handler fulfils that promise with the first binary frame,
 * or fails it on an exception or a dropped connection. Control runs in a fixed order: TCP connect,
 * WebSocket handshake, load command, a status reply from the server that triggers the tile
 * request, and finally the binary tile reply.
 */
package com.jalretia.modules.drive.preview;

import com.google.common.net.MediaType;
import com.google.inject.Inject;
import com.jalretia.lib.ZimbraSSLContextProvider;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.InputStreamReader;
import com.jalretia.lib.vfs.IoStats;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.chat.server.SSLCipher;
import com.jalretia.modules.core.services.NettyService;
import com.jalretia.modules.docs.cluster.LibreServerProvider;
import com.jalretia.modules.docs.cluster.LibreServerStatus;
import com.jalretia.modules.docs.cluster.NoAvailableServer;
import com.jalretia.modules.docs.config.Config;
import com.jalretia.modules.docs.config.ConfigReader;
import com.jalretia.modules.docs.document.DocumentMimeType;
import com.jalretia.modules.docs.document.DocumentUuid;
import com.jalretia.modules.docs.services.TokenProviderService;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.PreviewGenerationError;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class DrivePreviewerDocs implements Previewer {

	/**
	 * Read timeout for the session: if no inbound data arrives within 12 seconds,
	 * ReadTimeoutHandler raises an exception, which fails the promise through exceptionCaught.
	 */
	private static final long CONNECTION_TIMEOUT_SECS = 12L;
	private final TokenProviderService          mTokenProviderService;
	private final ZimbraSSLContextProvider      mZimbraSSLContextProvider;
	private final SSLCipher                     mSslCipher;
	private final ConfigReader                  mConfigReader;
	private final ActivityManager               mActivityManager;
	private final NettyService                  mNettyService;
	private final LibreServerProvider mLibreServerProvider;

	@Inject
	public DrivePreviewerDocs(
			TokenProviderService tokenProviderService,
			ZimbraSSLContextProvider zimbraSSLContextProvider,
			SSLCipher sslCipher,
			ConfigReader configReader,
			ActivityManager activityManager,
			LibreServerProvider libreServerProvider,
			NettyService nettyService
	) {
		mTokenProviderService = tokenProviderService;
		mZimbraSSLContextProvider = zimbraSSLContextProvider;
		mSslCipher = sslCipher;
		mConfigReader = configReader;
		mActivityManager = activityManager;
		mLibreServerProvider = libreServerProvider;
		mNettyService = nettyService;
	}

	@Override
	public FileStreamReader buildPreview ( DriveNodeId driveNodeId,
			PreviewSize previewSize ) throws DriveError, NoAvailableServer {

		try {
			// The server is picked by document UUID before connecting. NoAvailableServer from that
			// lookup is rethrown unchanged, while every other exception, including a failure
			// stored in the promise, is wrapped in PreviewGenerationError with the node UUID.
			Future <FileStreamReader, Exception> promise = asyncConnect( driveNodeId,
					mLibreServerProvider.getServerFor( new DocumentUuid( driveNodeId ) ),
					previewSize
			);
			// Blocks the calling thread until the handler completes the promise with the tile
			// reader or a failure.
			return promise.syncAndGet();
		} catch ( NoAvailableServer noAvailableServer ) {
			throw noAvailableServer;
		} catch ( Exception e ) {
			throw new PreviewGenerationError( driveNodeId.getUuid(), e );
		}
	}

	@Override
	public boolean canGeneratePreview ( MediaType mediaType ) {
		return DocumentMimeType.canOpen( mediaType.toString() );
	}


	@Override
	public long maxSize () {
		// 10485760 bytes is 10 MiB; DrivePreviewerManager.canGenerate compares the file size
		// against this.
		return 10485760L;
	}

	private Future <FileStreamReader, Exception> asyncConnect ( DriveNodeId driveNodeId,
			LibreServerStatus libreServerStatus,
			PreviewSize previewSize ) throws IOException {
		Promise <FileStreamReader, Exception> promise = new Promise <>( Exception.class );
		String document = "/drive/" + driveNodeId.toString();
		final DocumentUuid documentUuid = new DocumentUuid( driveNodeId );
		// The token is issued with the owner's UUID in both user positions, for the document UUID
		// derived from the node.
		TokenProviderService.Token token = mTokenProviderService.createTokenFor( driveNodeId.getOwner().getUuid(),
				driveNodeId.getOwner().getUuid(),
				documentUuid,
				true
		);

		final Config config = mConfigReader.get();
		// The WOPI source is the configured callback base plus /drive/ and the node id, ending
		// with '?'. The whole string, '?' included, is URL-encoded because it is embedded as one
		// segment of the WebSocket URI path.
		String encodedWopiSrc = URLEncoder.encode( config.getFromLibreofficeToZimbra().toExternalForm() + document + "?",
				"UTF-8"
		);
		// This string serves twice: as the URI path after /lool/, and as the url argument of the
		// load command sent after the handshake.
		final String applicationPathAndParameters = encodedWopiSrc + "access_token=" + token.getKey() + "&access_token_ttl=" + token.getTokenExpireTimestamp()
				+ "&permission=readonly/ws";
		final URL serverUrl = libreServerStatus.getUrl();
		String scheme = "wss";
		if ( "http".equalsIgnoreCase( serverUrl.getProtocol() ) ) {
			scheme = "ws";
		}
		int port = serverUrl.getPort();
		if ( port == -1 ) {
			port = "wss".equals( scheme ) ? 443 : 80;
		}
		final URI uri = URI.create( scheme + "://" + serverUrl.getHost() + ":" + port + serverUrl.getPath() + "/lool/" + applicationPathAndParameters );

		// The SSL engine is built once here and captured by the initializer. It exists only for
		// wss, and the pipeline adds an SslHandler only when it is non-null.
		boolean ssl = "wss".equalsIgnoreCase( scheme );
		final SSLEngine engine;
		if ( ssl ) {
			final SSLContext sslContext = mZimbraSSLContextProvider.get();
			engine = sslContext.createSSLEngine();
			engine.setUseClientMode( true );
			mSslCipher.setCiphers( sslContext, engine );
		} else {
			engine = null;
		}
		// The handshaker uses WebSocket version 13 with no subprotocol, and allows extensions so
		// the compression handler in the pipeline can negotiate.
		final WebSocketClientHandler webSocketClientHandler = new WebSocketClientHandler(
				WebSocketClientHandshakerFactory.newHandshaker( uri,
				WebSocketVersion.V13, null, true, new DefaultHttpHeaders()
		),
				previewSize,
				promise
		);
		final Bootstrap bootstrap = new Bootstrap();
		bootstrap.group( mNettyService.getAsyncEventLoopGroup() )
				.channel( NioSocketChannel.class )
				.handler( new ChannelInitializer <SocketChannel>() {
					@Override
					protected void initChannel ( SocketChannel ch ) {
						// Order matters. TLS sits first to handle raw bytes. The HTTP codec and
						// the 1024-byte aggregator turn the upgrade response into the
						// FullHttpResponse that channelRead0 casts. The handler comes last so it
						// receives decoded frames.
						ChannelPipeline p = ch.pipeline();
						if ( engine != null ) {
							p.addLast( new SslHandler( engine ) );
						}
						p.addLast( new ReadTimeoutHandler( CONNECTION_TIMEOUT_SECS, TimeUnit.SECONDS ) );
						p.addLast(
								new HttpClientCodec(),
								new HttpObjectAggregator( 1024 ),
								WebSocketClientCompressionHandler.INSTANCE,
								webSocketClientHandler
						);
					}
				} );
		ZELog.docs.debug( "Trying to connect to " + serverUrl.toString() );
		ChannelFuture channelFuture = bootstrap.connect( uri.getHost(), port ).addListener(
				new ChannelFutureListener() {
					@Override
					public void operationComplete ( ChannelFuture future ) throws Exception {
						// sync rethrows a connect failure, so on failure this listener stops here
						// and the second listener below records the cause in the promise.
						future.sync();
						ZELog.docs.debug( "Raw TCP connection to " + serverUrl.toString() + " successful" );
						// handshakeFuture is set by now: handlerAdded ran when initChannel added
						// the handler during channel registration, and registration precedes the
						// connect completing.
						webSocketClientHandler.handshakeFuture().addListener( new ChannelFutureListener() {
							@Override
							public void operationComplete ( ChannelFuture future )
									throws InterruptedException, ExecutionException {
								// This rethrows if exceptionCaught failed the handshake, so the
								// load command is sent only after a successful handshake.
								future.sync();
								ZELog.docs.debug( "Websocket initialization " + future.isSuccess()
										+ " to " + serverUrl.toString()
								);
								final Channel channel = future.channel();
								// The load command names the same encoded path with a fixed
								// language. The server's later status reply drives the tile
								// request in channelRead0.
								channel.write( new TextWebSocketFrame( "load url=" + applicationPathAndParameters + " lang="
										+ "en-US"
								)
								);
								channel.flush();
							}
						} );
					}
				}
		);
		channelFuture.addListener( new ChannelFutureListener() {
			@Override
			public void operationComplete ( ChannelFuture channelFuture )
					throws Exception {
				// Only connect failures are recorded here; later failures reach the promise
				// through the handler's exceptionCaught or channelInactive.
				if ( !channelFuture.isSuccess() ) {
					promise.setFailure( channelFuture.cause() );
				}
			}
		} );

		return promise;
	}

	/**
	 * Handler that owns one preview session: it drives the WebSocket handshake, answers the
	 * server's status message with a tile request, and completes mPromise with the first binary
	 * frame.
	 */
	private class WebSocketClientHandler extends SimpleChannelInboundHandler <Object> {

		private final WebSocketClientHandshaker                        mHandshaker;
		private final PreviewSize                                      mPreviewSize;
		private final Promise <FileStreamReader, Exception>            mPromise;
		/**
		 * Created in handlerAdded and completed in channelRead0 or exceptionCaught; the connect
		 * listener waits on it before sending the load command.
		 */
		private       ChannelPromise                                            mHandshakeFuture;

		public WebSocketClientHandler (
				WebSocketClientHandshaker handshaker,
				PreviewSize previewSize, Promise <FileStreamReader, Exception> promise
		) {
			mPreviewSize = previewSize;
			mPromise = promise;
			mHandshaker = handshaker;
			mHandshakeFuture = null;
		}

		public ChannelFuture handshakeFuture () {
			return this.mHandshakeFuture;
		}

		@Override
		public void handlerAdded ( ChannelHandlerContext ctx ) {
			mHandshakeFuture = ctx.newPromise();
		}

		@Override
		public void channelActive ( ChannelHandlerContext ctx ) {
			ZELog.drive.debug( "Preview Docs handshake started" );
			// Sends the HTTP upgrade request as soon as the channel is active; the response
			// arrives in channelRead0.
			mHandshaker.handshake( ctx.channel() );
		}

		@Override
		public void channelInactive ( ChannelHandlerContext ctx ) throws Exception {
			super.channelInactive( ctx );
			// A close before any result, for example after a read timeout or the server hanging
			// up, fails the promise so that buildPreview does not stay blocked.
			if ( !mPromise.isDone() ) {
				mPromise.setFailure( new RuntimeException( "Connection interrupted" ) );
			}
			ZELog.drive.debug( "Preview Docs channel inactive" );
			ctx.close();
		}

		@Override
		protected void channelRead0 ( ChannelHandlerContext ctx, Object msg ) {
			Channel ch = ctx.channel();
			// The first inbound message is the aggregated HTTP upgrade response. Completing the
			// handshake here releases the connect listener to send the load command.
			if ( !mHandshaker.isHandshakeComplete() ) {
				mHandshaker.finishHandshake( ch, ( FullHttpResponse ) msg );
				mHandshakeFuture.setSuccess();
				return;
			}
			if ( msg instanceof BinaryWebSocketFrame ) {
				final BinaryWebSocketFrame frame = ( BinaryWebSocketFrame ) msg;

				// retain is needed because SimpleChannelInboundHandler releases the frame after
				// channelRead0 returns; the extra reference is dropped in the reader's close.
				ByteBuf buffer = frame.content().retain();
				// skip the textual header line preceding the image data
				while ( buffer.readByte() != '\n' ) {
				}
				// The reader streams the bytes that follow the header line. Closing it releases
				// the buffer and closes the channel, so the caller of buildPreview owns both once
				// the promise succeeds.
				InputStreamReader inputStreamReader = new InputStreamReader(
						mActivityManager,
						new ByteBufInputStream( buffer )
				) {

					@Override
					public Future <IoStats, VfsError> close () {
						// Each cleanup step swallows its own error, so a failed release still lets
						// the channel close and super.close run.
						try {
							buffer.release();
						}
						catch ( Throwable ignored ) {
						}
						try {
							ctx.close();
						}
						catch ( Throwable ignored ) {
						}
						return super.close();
					}
				};

				mPromise.setSuccess( inputStreamReader );
			} else if ( msg instanceof TextWebSocketFrame ) {
				final TextWebSocketFrame textFrame = ( TextWebSocketFrame ) msg;
				final String payload = textFrame.text();
				// Messages are split on single spaces. Those with fewer than six tokens are
				// ignored, and only a first token of status: gets a reply.
				final String[] data = payload.split( " " );
				if ( data.length < 6 ) {
					return;
				}
				switch ( data[0] ) {
					case "status:":
						// The value is the text after the first '=' of the fifth token, so
						// key=12240 gives 12240. A token without '=' or with a non-integer value
						// throws, and Netty routes that to exceptionCaught. The tile height below
						// multiplies in long so that width times height cannot overflow int before
						// the division.
						final int width = parseStatusValue( data[4] );
						// Tile height keeps the preview aspect ratio by scaling the width by
						// height over width. For example, a 400x200 preview with width 12240
						// yields tileheight 6120.
						ctx.write( new TextWebSocketFrame( "tile part=0 "
								+ "width=" + mPreviewSize.getWidth()
								+ " height=" + mPreviewSize.getHeight()
								+ " tileposx=0 tileposy=0 "
								+ "tilewidth=" + width
								+ " tileheight=" + ( int ) ( ( long ) width * mPreviewSize.getHeight() / mPreviewSize.getWidth() )
						) );
						ctx.flush();

						break;
				}
			}
		}

		@Override
		public void exceptionCaught ( ChannelHandlerContext ctx, Throwable cause ) {

			// Failing a pending handshake future makes the connect listener's sync throw instead
			// of sending the load command. The promise is failed too, so buildPreview returns with
			// the cause.
			if ( !mHandshakeFuture.isDone() ) {
				mHandshakeFuture.setFailure( cause );
			}
			ctx.close();
			mPromise.setFailure( cause );
		}
	}

	private int parseStatusValue ( String datum ) {
		// Takes the piece between the first and any second '=', so "a=5" gives 5 and "a=5=6" also
		// gives 5.
		return Integer.parseInt( datum.split( "=" )[1] );
	}

}
