package com.jalretia.modules.chat.server.db;

import com.google.inject.Singleton;

/**
 * The chat schema version this code is written for. The schema script records the same number.
 */
@Singleton
public class DbVersionUtils
{
  public static final int LAST_VERSION = 5;

  public int getLastVersion()
  {
    return LAST_VERSION;
  }
}
