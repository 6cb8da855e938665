package com.jalretia.lib.vfs.sproxyd;

import com.jalretia.sproxyd.Sproxyd;

import java.io.IOException;

/**
 * Builds sproxyd clients from stored credentials and checks that they reach a sproxyd.
 */
public class SproxydUtils
{
  private SproxydUtils()
  {
  }

  /**
   * A client for the sproxyd at host (with or without "http://" or "https://") and port, using the
   * driver alias as path segment. A null port leaves the scheme's default port.
   */
  public static Sproxyd buildClient(String host, String alias, Long port) throws IOException
  {
    Sproxyd.Builder builder = new Sproxyd.Builder().withHost(host).withDriverAlias(alias);
    if (port != null)
    {
      builder.withPort(port.intValue());
    }
    return builder.build();
  }

  /**
   * Reads the sproxyd configuration; fails when the sproxyd cannot be reached or answers with an
   * error.
   */
  public static void testConnection(String host, String alias, Long port) throws IOException
  {
    try (Sproxyd client = buildClient(host, alias, port))
    {
      client.getConfig();
    }
  }
}
