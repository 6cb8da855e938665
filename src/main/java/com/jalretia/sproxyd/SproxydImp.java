/*
 * Client for an HTTP object store that puts, reads headers of, gets and deletes objects at URLs
 * formed by appending a key to a base endpoint, and fetches configuration text. The constructor
 * builds one pooled Apache HttpClient that every request method shares, and can start an
 * idle-connection monitor thread whose shutdown is kept as a Closeable. Requests other than upload
 * run through ClientUtils.execute; upload calls ClientUtils.manageResponse itself with the status
 * code. close() releases the monitor, the client and the pool, so no request should be made after
 * it.
 */
package com.jalretia.sproxyd;

import com.jalretia.sproxyd.exception.http.NotFound;
import com.jalretia.sproxyd.exception.http.NotModifiedSince;
import com.jalretia.sproxyd.exception.http.PartialContent;
import com.jalretia.sproxyd.exception.http.SproxydException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

class SproxydImp implements Sproxyd {

  /**
   * Suffix appended to the endpoint by getConfig; retrieveConfig also passes it as the key
   * argument to ClientUtils.execute.
   */
  private static final String CONFIG = ".conf";

  /**
   * Chunked transfer is requested only when this flag is set and the stream reports more than
   * chunkedEncodingThreshold bytes available.
   */
  private final boolean chunkedEncodingEnabled;
  private final int chunkedEncodingThreshold;

  private final URL endpoint;
  private final URL ringConfigEndpoint;
  private final PoolingHttpClientConnectionManager connectionManager;
  private final CloseableHttpClient client;
  /**
   * Stops the monitor thread on close; when no monitor is started it is a no-op, so close()
   * handles both setups the same way.
   */
  private final Closeable idleConnectionThreadReaper;

  SproxydImp(boolean chunkedEncodingEnabled,
             int chunkedEncodingThreshold,
             URL endpoint,
             URL ringConfigEndpoint,
             int maxConnections,
             int maxConnectionsPerRoute,
             boolean monitorThreadEnabled,
             int monitorThreadInterval,
             int idleTimeoutSeconds) {
    this.chunkedEncodingEnabled = chunkedEncodingEnabled;
    this.chunkedEncodingThreshold = chunkedEncodingThreshold;
    this.endpoint = endpoint;
    this.ringConfigEndpoint = ringConfigEndpoint;
    // A single pool is shared by all requests; maxConnections caps the total and
    // maxConnectionsPerRoute caps each target host.
    this.connectionManager = new PoolingHttpClientConnectionManager();
    this.connectionManager.setMaxTotal(maxConnections);
    this.connectionManager.setDefaultMaxPerRoute(maxConnectionsPerRoute);
    this.client =
        HttpClients
            .custom()
            .setConnectionManager(connectionManager)
            .build();
    // The monitor receives the pool, its check interval and the idle timeout, and is started here,
    // before the first request.
    if (monitorThreadEnabled) {
      final IdleConnectionMonitorThread idleConnectionMonitorThread =
          new IdleConnectionMonitorThread(
              connectionManager, monitorThreadInterval, idleTimeoutSeconds);
      idleConnectionMonitorThread.start();
      this.idleConnectionThreadReaper = idleConnectionMonitorThread::shutdown;
    } else {
      this.idleConnectionThreadReaper = () -> {
      };
    }
  }

  @Override
  public Map<String, String> upload(final InputStream object, final String key)
      throws IOException, SproxydException {
    return this.upload(object, key, Collections.emptyMap());
  }

  @Override
  public Map<String, String> upload(final InputStream object, final String key, final Map<String,
      String> params) throws IOException {
    CloseableHttpResponse response = null;
    try {
      final HttpPut put = new HttpPut(this.endpoint + key);
      // Each params entry becomes a request header, replacing any earlier header of the same name.
      if (!params.isEmpty()) {
        params.forEach(put::setHeader);
      }
      final InputStreamEntity entity;
      // InputStream.available() serves as the length. With a threshold of 1000, a stream reporting
      // 5000 bytes gets a chunked entity of length 5000, and one reporting 500 gets an entity with
      // no declared length.
      if (this.chunkedEncodingEnabled && object.available() > this.chunkedEncodingThreshold) {
        entity = new InputStreamEntity(object, object.available());
        entity.setChunked(object.available() > this.chunkedEncodingThreshold);
      } else {
        entity = new InputStreamEntity(object);
      }
      put.setEntity(entity);
      // A fresh context per call keeps no per-request state between uploads that share the client.
      response = this.client.execute(put, HttpClientContext.create());
      final int statusCode = response.getStatusLine().getStatusCode();
      // The response headers are turned into a map twice: once for the status check and once for
      // the returned value.
      ClientUtils.manageResponse(
          statusCode, this.endpoint, key, params, ClientUtils.headersToMap(response.headerIterator()));
      return ClientUtils.headersToMap(response.headerIterator());
    } finally {
      // Runs on success and on failure; response is still null if execute threw before returning.
      ClientUtils.closeQuietly(response);
    }
  }

  @Override
  public Map<String, String> metadata(final String key) throws IOException {
    return this.metadata(key, Collections.emptyMap());
  }

  @Override
  public Map<String, String> metadata(final String key, final Map<String, String> params) throws IOException {
    CloseableHttpResponse response = null;
    try {
      // HEAD returns no body, so the object's metadata is exactly the response header map.
      response = ClientUtils.execute(this.client, this.endpoint, key, new HttpHead(this.endpoint + key), params);
      return ClientUtils.headersToMap(response.headerIterator());
    } finally {
      if (Objects.nonNull(response)) {
        ClientUtils.closeQuietly(response);
      }
    }
  }

  /**
   * Relies on metadata raising typed exceptions: NotFound means absent, PartialContent and
   * NotModifiedSince still show the object exists, and any other exception propagates to the
   * caller.
   */
  @Override
  public boolean isPresent(final String key) throws IOException {
    try {
      this.metadata(key);
      return true;
    } catch (final NotFound exception) {
      return false;
    } catch (final PartialContent exception) {
      return true;
    } catch (final NotModifiedSince exception) {
      return true;
    }
  }

  @Override
  public void delete(final String key) throws IOException {
    this.delete(key, Collections.emptyMap());
  }

  @Override
  public void delete(final String key, final Map<String, String> params) throws IOException {
    CloseableHttpResponse response = null;
    try {
      // The response carries nothing needed here; it is only executed and then closed.
      response = ClientUtils.execute(this.client, this.endpoint, key, new HttpDelete(this.endpoint + key), params);
    } finally {
      ClientUtils.closeQuietly(response);
    }
  }

  @Override
  public InputStream get(final String key) throws IOException {
    return this.get(key, Collections.emptyMap());
  }

  @Override
  public InputStream get(final String key, final Map<String, String> params) throws IOException {
    // The response is left open and handed to InputStreamWrapper.of, so the returned stream
    // carries it and its pooled connection.
    final CloseableHttpResponse response =
        ClientUtils.execute(this.client, this.endpoint, key, new HttpGet(this.endpoint + key), params);
    return InputStreamWrapper.of(response);
  }

  @Override
  public String getConfig() throws IOException {
    final String stringEndpoint = this.endpoint.toString();
    return SproxydImp.retrieveConfig(this.client, new URL((stringEndpoint.endsWith("/")
        ? stringEndpoint
        : stringEndpoint + "/") + SproxydImp.CONFIG));
  }

  @Override
  public String getRingConfig() throws IOException {
    return SproxydImp.retrieveConfig(this.client, this.ringConfigEndpoint);
  }

  /**
   * Reads the whole response body as a UTF-8 string. A URL that cannot become a URI is rethrown as
   * UnsupportedOperationException, and the wrapper and response are closed in that order in both
   * cases.
   */
  private static String retrieveConfig(final CloseableHttpClient client, final URL configEndpoint)
      throws IOException {
    InputStreamWrapper inputStreamWrapper = null;
    CloseableHttpResponse response = null;
    try {
      response =
          ClientUtils.execute(
              client,
              configEndpoint,
              CONFIG,
              new HttpGet(configEndpoint.toURI()),
              Collections.emptyMap());
      inputStreamWrapper = InputStreamWrapper.of(response);
      return IOUtils.toString(inputStreamWrapper, StandardCharsets.UTF_8);
    } catch (URISyntaxException e) {
      throw new UnsupportedOperationException(e);
    } finally {
      ClientUtils.closeQuietly(inputStreamWrapper);
      if (Objects.nonNull(response)) {
        ClientUtils.closeQuietly(response);
      }
    }
  }

  URL getRingConfigEndpoint() {
    return this.ringConfigEndpoint;
  }

  int getChunkedEncodingThreshold() {
    return chunkedEncodingThreshold;
  }

  /**
   * Equality covers only the chunking settings and the two endpoints; pool sizes, monitor settings
   * and the client object are ignored.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || this.getClass() != o.getClass()) {
      return false;
    }
    final SproxydImp that = (SproxydImp) o;
    return this.chunkedEncodingEnabled == that.chunkedEncodingEnabled &&
        this.chunkedEncodingThreshold == that.chunkedEncodingThreshold &&
        Objects.equals(this.endpoint, that.endpoint) &&
        Objects.equals(this.ringConfigEndpoint, that.ringConfigEndpoint);
  }

  /**
   * Hashes the same four fields equals compares, so equal instances get equal hashes.
   */
  @Override
  public int hashCode() {
    return Objects.hash(this.endpoint, this.ringConfigEndpoint, this.chunkedEncodingEnabled,
        this.chunkedEncodingThreshold);
  }

  URL getEndpoint() {
    return endpoint;
  }

  @Override
  public String getEndpointString() {
    return this.endpoint.toString();
  }

  /**
   * Closes the monitor reaper, then the client, then the pool, in that order.
   */
  @Override
  public void close() throws IOException {
    ClientUtils.closeQuietly(this.idleConnectionThreadReaper, this.client, this.connectionManager);
  }
}
