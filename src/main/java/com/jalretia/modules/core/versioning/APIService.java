package com.jalretia.modules.core.versioning;

/**
 * The services whose API version range each server publishes to the cluster.
 */
public enum APIService
{
  AUTH("auth"),
  DRIVE("drive"),
  TEAM("team");

  private final String mName;

  APIService(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }
}
