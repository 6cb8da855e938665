package com.jalretia.lib;

import com.google.inject.Singleton;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Hands out HTTP clients; the caller closes them.
 */
@Singleton
public class HttpClientProvider
{
  public CloseableHttpClient createDefaultClosable()
  {
    return HttpClients.createDefault();
  }

  /**
   * A client that returns redirect answers as they are instead of following them.
   */
  public CloseableHttpClient createNoRedirectClosable()
  {
    return HttpClients.custom().disableRedirectHandling().build();
  }
}
