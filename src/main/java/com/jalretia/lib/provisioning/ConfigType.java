package com.jalretia.lib.provisioning;

/**
 * The levels a configuration attribute can be set at. An attribute lists, in order, the levels it
 * is inherited through.
 */
public enum ConfigType
{
  account,
  cos,
  domain,
  distributionList,
  delegated,
  server,
  global,
  system;

  /**
   * Ignores letter case: "Server" gives server. An unknown name throws IllegalArgumentException.
   */
  public static ConfigType fromString(String name)
  {
    for (ConfigType type : values())
    {
      if (type.name().equalsIgnoreCase(name))
      {
        return type;
      }
    }
    throw new IllegalArgumentException("Invalid config type: " + name);
  }
}
