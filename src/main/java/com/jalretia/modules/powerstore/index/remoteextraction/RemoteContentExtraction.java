/*
 * Extracts plain text from a document by sending it to remote extractor endpoints one after
 * another until one gives a response. extractPlainText takes the rotated endpoint list from
 * EndpointContentExtractorManager and calls RemoteContentExtractorRequester for each endpoint. If
 * none answers, it throws TemporaryIndexingError. A total failure also sends an administrator
 * notification, throttled through the shared lastNotification timestamp to one per twelve hours
 * across threads.
 */
package com.jalretia.modules.powerstore.index.remoteextraction;

import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.NotificationGroup;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.activation.DataSource;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Provisioning;
import org.openzal.zal.TemporaryIndexingError;
import org.openzal.zal.lib.Clock;

@Singleton
public class RemoteContentExtraction
{
  public static final long NOTIFICATION_TIMEOUT = TimeUnit.HOURS.toMillis( 12 );

  private final EndpointContentExtractorManager endpointContentExtractorManager;
  private final RemoteContentExtractorRequester remoteContentExtractorRequester;
  private final Provisioning                    provisioning;
  private final Clock                           clock;
  private final ZENotifier                      notifier;
  private final ServerConfig                    serverConfig;
  /**
   * Time of the last notification sent; it starts at 0 so the first total failure qualifies.
   */
  private final AtomicLong lastNotification;

  @Inject
  public RemoteContentExtraction(
    EndpointContentExtractorManager endpointContentExtractorManager,
    RemoteContentExtractorRequester remoteContentExtractorRequester,
    Provisioning provisioning,
    ConfigProvider configProvider,
    Clock clock, ZENotifier notifier )
  {
    this.endpointContentExtractorManager = endpointContentExtractorManager;
    this.remoteContentExtractorRequester = remoteContentExtractorRequester;
    this.provisioning = provisioning;
    this.clock = clock;
    this.notifier = notifier;
    this.serverConfig = configProvider.getServerConfig();
    this.lastNotification = new AtomicLong( 0 );
  }

  public boolean isRemoteExtractionEnabled()
  {
    return endpointContentExtractorManager.isEndpointContextExtractionsEnabled();
  }

  public void init()
  {
    endpointContentExtractorManager.init();
  }

  public String extractPlainText(
    DataSource dataSource,
    String contentType,
    String fileExtension,
    String fileName
  )
    throws TemporaryIndexingError
  {
    // Each call gets its own iterator, with a starting endpoint that rotates between calls. With
    // no endpoints the iterator is empty and the method goes straight to the failure path,
    // reporting an empty endpoint list.
    Iterator<String> iterator = endpointContentExtractorManager.getEndpoints();
    String parsed = null;

    Set<String> endpointsUsed = new HashSet<>();

    InputStream inputStream = null;
    try
    {
      while( iterator.hasNext() )
      {
        // Each attempt consumes the stream and the finally block closes it, so a retry on the next
        // endpoint needs a fresh one. An IOException here is outside the inner catch and ends the
        // whole call as TemporaryIndexingError.
        inputStream = dataSource.getInputStream(); // This needs to be done every time
        try
        {

          String endpoint = iterator.next();
          endpointsUsed.add( endpoint );
          ZELog.powerstore.info( String.format( "Using %s for content extraction", endpoint ) );
          parsed = remoteContentExtractorRequester.parseFile(
            endpoint,
            inputStream, contentType, fileExtension, fileName,
            serverConfig.getContentExtractionParsedTextMaxLength( provisioning.getLocalServer() )
          );
          // An empty string also counts as a response, since the requester returns it for 204 and
          // 422. Those documents therefore stop the loop without trying other endpoints. The loop
          // also stops if remote extraction has been switched off in the meantime.
          if ( isResponseAvailable( parsed ) || !isRemoteExtractionEnabled())
          {
            break;
          }

        }
        catch( Exception e )
        {
          // A failure on one endpoint, such as an aborted or refused request, is logged and the
          // loop moves on to the next endpoint.
          ZELog.powerstore.warn( ZEUtils.exceptionToString( e ) );
        }
        finally
        {
          ZEUtils.closeQuietly( inputStream );
        }
      }
    }
    catch( IOException e )
    {
      ZELog.powerstore.debug( ZEUtils.exceptionToString( e ));
      throw new TemporaryIndexingError( "Unable to access file to index" );
    }
    // Reached with null when every endpoint returned null or threw, or when the loop stopped
    // because extraction was switched off.
    if ( !isResponseAvailable( parsed ) )
    {
      if ( shouldSendNotification() )
      {
        sendNotification();
      }
      throw new TemporaryIndexingError( String.format( "All endpoints %s failed", String.join( ", ", endpointsUsed ) ) );
    }
    return parsed;
  }

  private static boolean isResponseAvailable( String parsed )
  {
    // Only null means no response; the empty string returned for skipped documents is a valid
    // result.
    return Optional.ofNullable( parsed ).isPresent();
  }

  private boolean shouldSendNotification()
  {
    long lastNotificationTime = lastNotification.get();
    long now = clock.now();
    // Example, in milliseconds like the timeout, with the last notification at T: a failure at T
    // plus 11 hours yields false, and one after T plus 12 hours passes the time test.
    // compareAndSet then lets only one of several concurrent threads claim the slot.
    return lastNotificationTime < now - NOTIFICATION_TIMEOUT && lastNotification.compareAndSet( lastNotificationTime, now );
  }

  private void sendNotification()
  {
    StringBuilder body = new StringBuilder();
    body
      .append( String.format( "On server %s none of the following endpoints are available:", provisioning.getLocalServer().getName() ) )
      .append( "\n" );
    // The list comes from the server configuration, not from endpointsUsed, so it shows the
    // configured endpoints even after updateEndpoints has changed the set.
    serverConfig.getContentExtractorEndpoints( provisioning.getLocalServer()
    ).forEach( url -> body.append( "\n" ).append( " - " ).append( url ) );

    notifier.notify( new ZESimpleNotification(
      NotificationGroup.POWERSTORE,
      String.format( "[Jalretia Indexer] Server %s has no content extractors available", provisioning.getLocalServer().getName() ),
      body.toString(),
      SeverityLevel.ERROR,
      null, Collections.emptySet()
    ) );
  }
}
