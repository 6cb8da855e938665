/*
 * Resolves the classic client zimlet's download URL through the injected UrlProvider, with a fresh
 * lookup on each call.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.UrlProvider;

/**
 * Where the client zimlet is downloaded from.
 */
public class ClientZimletUrlProvider {

  private final UrlProvider mUrlProvider;

  @Inject
  public ClientZimletUrlProvider(UrlProvider urlProvider) {
    mUrlProvider = urlProvider;
  }

  public String getUrl() {
    return mUrlProvider.get(UrlProvider.zimlet_client_classic);
  }
}
