/*
 * Wraps each URL in a new ZimletDownloader; holds no state.
 */
package com.jalretia.modules.core.zimlet;

import com.google.inject.Singleton;

@Singleton
public class ZimletDownloaderFactory
{
  public ZimletDownloader create(String url)
  {
    return new ZimletDownloader(url);
  }
}
