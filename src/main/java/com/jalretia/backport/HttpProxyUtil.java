package com.jalretia.backport;

import java.net.ProxySelector;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;

/**
 * Builds an HTTP client that reaches the request's server through the proxy configured for this
 * JVM (the standard http.proxyHost, https.proxyHost and related properties).
 */
public class HttpProxyUtil
{
  public static CloseableHttpClient configureProxy(HttpRequestBase request)
  {
    return HttpClients.custom()
      .useSystemProperties()
      .setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()))
      .build();
  }
}
