/*
 * Gives Guice-built code a way to make InputStreamReaders for given streams. Each call to create
 * builds a new reader, and all of them share the one injected ActivityManager.
 */
package com.jalretia.lib.vfs;

import com.google.inject.Inject;
import com.jalretia.lib.activities.ActivityManager;

import java.io.InputStream;

/**
 * Builds InputStreamReaders that read on the injected activity manager.
 */
public class InputStreamReaderFactory
{
  private final ActivityManager mActivityManager;

  @Inject
  public InputStreamReaderFactory(ActivityManager activityManager)
  {
    mActivityManager = activityManager;
  }

  public InputStreamReader create(InputStream inputStream)
  {
    return new InputStreamReader(mActivityManager, inputStream);
  }
}
