/*
 * Holds one immutable reading of a document server, paired with that server's configuration.
 * Nothing is computed from the figures, and the server address is not stored separately but read
 * from the configuration.
 */
package com.jalretia.modules.docs.cluster;

import com.jalretia.modules.docs.config.LibreServerConfig;

import java.net.URL;

/**
 * What a document server last told of itself: its version, the documents and users it serves and
 * its memory, in bytes.
 */
public class LibreServerStatus
{
  /**
   * The server this reading belongs to; getUrl reads its address from here.
   */
  private final LibreServerConfig mLibreServerConfig;
  private final DocsVersion       mVersion;
  private final long              mActiveDocuments;
  private final long              mActiveUsers;
  /**
   * The memory figures are kept as given; no free-memory value is derived from them here.
   */
  private final long              mTotalAvailableMemory;
  private final long              mUsedMemory;

  public LibreServerStatus(
    LibreServerConfig libreServerConfig,
    DocsVersion version,
    long activeDocuments,
    long activeUsers,
    long totalAvailableMemory,
    long usedMemory
  )
  {
    mLibreServerConfig = libreServerConfig;
    mVersion = version;
    mActiveDocuments = activeDocuments;
    mActiveUsers = activeUsers;
    mTotalAvailableMemory = totalAvailableMemory;
    mUsedMemory = usedMemory;
  }

  public LibreServerConfig getLibreServerConfig()
  {
    return mLibreServerConfig;
  }

  public URL getUrl()
  {
    // Needs a non-null configuration; the constructor takes whatever it is given without checking.
    return mLibreServerConfig.getUrl();
  }

  public DocsVersion getVersion()
  {
    return mVersion;
  }

  public long getActiveDocuments()
  {
    return mActiveDocuments;
  }

  public long getActiveUsers()
  {
    return mActiveUsers;
  }

  public long getTotalAvailableMemory()
  {
    return mTotalAvailableMemory;
  }

  public long getUsedMemory()
  {
    return mUsedMemory;
  }
}
