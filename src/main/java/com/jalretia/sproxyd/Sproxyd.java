/*
 * Defines a client for a sproxyd store: upload, fetch, read metadata, test presence of and delete
 * objects by key, plus read configuration, and it is Closeable. Builder collects settings over
 * defaults, and build hands them to BuilderUtils. BuilderUtils checks that either an endpoint
 * alone or a host with exactly one of driver or alias is set.
 */
package com.jalretia.sproxyd;

import com.jalretia.sproxyd.exception.http.SproxydException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Map;

public interface Sproxyd extends Closeable
{
  Map<String, String> upload(
    InputStream inputStream,
    String key,
    Map<String, String> headers) throws IOException, SproxydException;

  Map<String, String> upload(InputStream inputStream, String key)
    throws IOException, SproxydException;

  InputStream get(String key) throws IOException, SproxydException;

  InputStream get(String key, Map<String, String> headers) throws IOException;

  Map<String, String> metadata(String key) throws IOException, SproxydException;

  Map<String, String> metadata(String key, Map<String, String> headers)
    throws IOException, SproxydException;

  boolean isPresent(String key) throws IOException;

  void delete(String key) throws IOException, SproxydException;

  void delete(String key, Map<String, String> headers) throws IOException, SproxydException;

  String getConfig() throws IOException;

  String getRingConfig() throws IOException;

  String getEndpointString();

  class Builder
  {
    /**
     * 500 MB; only takes effect once withChuckedEncodingThreshold turns chunked encoding on.
     */
    int     threshold               = 1024 * 1024 * 500; // 500 MB
    Driver  driver                  = null;
    String  host                    = "http://localhost";
    String  alias                   = null;
    /**
     * An Integer, so null can mean unset and the URL uses the protocol default port; it may not be
     * combined with endpoint.
     */
    Integer port                    = null;
    String  endpoint                = null;
    boolean withChunkedEncodingEnabled = false;
    boolean monitorThreadEnabled    = false;
    /**
     * Passed to IdleConnectionMonitorThread as milliseconds between sweeps, where zero or less is
     * rejected.
     */
    int     monitorThreadInterval   = 5000;
    /**
     * In IdleConnectionMonitorThread, zero or less disables closing idle connections.
     */
    int     idleTimeoutSeconds      = 60;
    int     maxConnections          = 20;
    int maxConnectionsPerRoute = 20;

    /**
     * The only setter that enables chunked encoding; it sets the flag and threshold together.
     */
    public Builder withChuckedEncodingThreshold(int threshold)
    {
      this.withChunkedEncodingEnabled = true;
      this.threshold = threshold;

      return this;
    }

    public Builder withDriver(Driver driver)
    {
      this.driver = driver;

      return this;
    }

    public Builder withDriverAlias(String alias)
    {
      this.alias = alias;

      return this;
    }

    public Builder withHost(String host)
    {
      this.host = host;

      return this;
    }

    public Builder withPort(int port)
    {
      this.port = port;

      return this;
    }

    public Builder withEndpoint(String endpoint)
    {
      this.endpoint = endpoint.endsWith("/") ? endpoint : endpoint + "/";

      return this;
    }

    public Builder withMaxConnections(int maxConnections)
    {
      this.maxConnections = maxConnections;

      return this;
    }

    /**
     * The per-site value is stored as the per-route connection limit.
     */
    public Builder withMaxConnectionsPerSite(int withMaxConnectionsPerSite)
    {
      this.maxConnectionsPerRoute = withMaxConnectionsPerSite;

      return this;
    }

    public Builder withIdleConnectionMonitorThread(boolean value)
    {
      this.monitorThreadEnabled = value;

      return this;
    }

    public Builder withIdleConnectionMonitorThreadInterval(int value)
    {
      this.monitorThreadInterval = value;

      return this;
    }

    public Builder withIdleConnectionTimeoutSeconds(int value)
    {
      this.idleTimeoutSeconds = value;

      return this;
    }

    /**
     * Besides MalformedURLException, conflicting or missing settings raise the unchecked builder
     * exceptions from BuilderUtils.
     */
    public Sproxyd build() throws MalformedURLException
    {
      return BuilderUtils.build(this);
    }
  }
}
