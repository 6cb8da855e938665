package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Container;

/**
 * A snapshot of the server-wide configuration (servers, domains, COS ...) taken at a time.
 */
public class ServerConfig
{
  private final long      mTime;
  private final Container mContainer;

  public ServerConfig(long time, Container container)
  {
    mTime = time;
    mContainer = container;
  }

  public long getTime()
  {
    return mTime;
  }

  public Container getContainer()
  {
    return mContainer;
  }
}
