/*
 * Sends one document to one remote extraction endpoint over HTTP and turns the reply into text.
 * parseFileInternal streams the input as a chunked PUT, guarded by connect and socket timeouts and
 * an optional hard timeout that aborts the request. It returns Right with the bounded body on
 * status 200, or Left with status and reason otherwise. parseFile sets a five-minute hard timeout
 * and maps each Left status either to an empty string, meaning skip the document, or to null,
 * meaning the caller may try another endpoint.
 */
package com.jalretia.modules.powerstore.index.remoteextraction;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Either;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.AbstractExecutionAwareRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class RemoteContentExtractorRequester
{
  private final ActivityManager activityManager;

  @Inject
  public RemoteContentExtractorRequester( ActivityManager activityManager )
  {
    this.activityManager = activityManager;
  }

  /**
   * Use remote content extractor to get the text
   * <p>
   * Either{Left} containing response status and response reason
   * or {Right} with parsing results, never null
   */
  @VisibleForTesting
  Either<Pair<Integer, String>, String> parseFileInternal(
    String url, InputStream inputStream,
    String filename,
    long maxParsedFileLength, long hardTimeout
  ) throws IOException
  {
    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    CloseableHttpResponse response = null;
    // A new client is created for every request and closed in the finally block, so no connections
    // are shared between calls.
    CloseableHttpClient httpClient = HttpClients.createDefault();
    try
    {

      RequestConfig.Builder requestConfig = RequestConfig.custom();
      // Ten seconds to connect and fifty seconds of socket inactivity while waiting for data; the
      // hard timeout below covers the wait for the response headers as a whole.
      requestConfig.setConnectTimeout( 10000 );
      requestConfig.setSocketTimeout( 50000 );
      requestConfig.setContentCompressionEnabled( true );

      HttpPut httpPut = new HttpPut( url );
      httpPut.setHeader( "Accept", ContentType.TEXT_PLAIN.getMimeType() );
      httpPut.setConfig( requestConfig.build() );
      InputStreamEntity inputStreamEntity = new InputStreamEntity( inputStream );
      // Chunked transfer lets the body be streamed without knowing its length in advance.
      inputStreamEntity.setChunked( true );
      httpPut.setEntity( inputStreamEntity );

      ActivityTimer activityTimer = null;
      // A hardTimeout of zero or less schedules no timer, leaving only the connect and socket
      // timeouts.
      if ( hardTimeout > 0 )
      {
        activityTimer = activityManager.scheduleActivity(
          () -> {
            ZELog.powerstore.warn( "Indexing request timeout on endpoint " + url + " for file " + filename + ". Request aborted." );
            // Aborting the request makes the blocked execute call fail with an exception, which
            // propagates out of parseFile to the caller's per-endpoint catch.
            Optional.ofNullable( httpPut ).ifPresent( AbstractExecutionAwareRequest::abort );
          }, hardTimeout, "indexer-timer-" + filename
        );
      }

      response = httpClient.execute( httpPut );

      Optional<ActivityTimer> optionalActivity = Optional.ofNullable( activityTimer );
      // The timer is cancelled once execute returns, so reading the body below is limited only by
      // the socket timeout; Try swallows any failure from cancel.
      Try.of( () -> optionalActivity.map(ActivityTimer::cancel).orElse( false ) );

      int statusCode = response.getStatusLine().getStatusCode();
      if ( statusCode == HttpStatus.SC_OK )
      {
        // At most maxParsedFileLength bytes are copied; with a limit of 1000 and a 5000-byte
        // reply, only the first 1000 bytes are decoded as UTF-8.
        IOUtils.copyLarge(
          new BoundedInputStream( response.getEntity().getContent(), maxParsedFileLength ),
          outputStream
        );
        return Either.right( outputStream.toString( "UTF-8" ) );
      }
      else
      {
        // Any other status, including 204 and 422, lands here as Left with the status code and
        // reason phrase.
        return Either.left( Pair.of( statusCode, response.getStatusLine().getReasonPhrase() ) );
      }
    }
    finally
    {
      ZEUtils.closeQuietly( httpClient );
    }
  }

  /**
   * @return parsed text or empty string if nothing extraction is expected or null if error
   *
   * @throws IOException
   */
  public String parseFile(
    String url,
    InputStream dataSource, String contentType, String fileExtension, String fileName,
    long maxParsedFileLength
  ) throws IOException
  {

    // The hard timeout for every call is five minutes, expressed in milliseconds.
    Either<Pair<Integer, String>, String> remoteResponse = parseFileInternal(
      url,
      dataSource, fileName,
      maxParsedFileLength, TimeUnit.MINUTES.toMillis( 5 )
    );

    return remoteResponse.fold(
        errorResponse -> {
          // The Integer status is unboxed for the switch; Right values pass through unchanged via
          // Function.identity.
          switch( errorResponse.getLeft())
          {
            case HttpStatus.SC_NO_CONTENT:
              // just skip the document
              ZELog.powerstore.info(
                String.format(
                  "No content extracted from endpoint %s\ncontent-type: %s\nfile extension: %s\nfile name: %s",
                  url, contentType, fileExtension, fileName
                )
              );
              return "";
            case 200:
              // this is impossible. Either.right captures this case
              throw new UnsupportedOperationException();
            case HttpStatus.SC_UNPROCESSABLE_ENTITY:
              // just skip the document
              ZELog.powerstore.info(
                String.format(
                  "Unprocessable entity for endpoint %s, file will not be indexed\ncontent-type: %s\nfile extension: %s\nfile name: %s",
                  url, contentType, fileExtension, fileName
                )
              );
              return "";
            default:
              //can retry it, we can support multiple extractor with roundrobin
              ZELog.powerstore.warn(
                String.format(
                  "Unable to parse file on endpoint %s: status code %s, reason %s",
                  url, errorResponse.getLeft(), errorResponse.getRight()
                )
              );
              // Null tells extractPlainText that this endpoint failed, so it moves on to the next
              // one and raises TemporaryIndexingError if all fail.
              return null;
          }
        },
        Function.identity()
      );

  }
}
