/*
 * Returns the server with the lowest used-to-total memory ratio among those at or above the
 * minimum version, and throws NoAvailableServer when none qualifies.
 */
package com.jalretia.modules.docs.cluster;

import java.util.Collection;

/**
 * Picks, among the document servers recent enough, the one using the smallest share of its memory.
 */
public class LibreServerSelectorByUsedMem
{
  public LibreServerStatus select(Collection<LibreServerStatus> servers, DocsVersion minVersion)
    throws NoAvailableServer
  {
    LibreServerStatus best = null;
    for (LibreServerStatus server : servers)
    {
      if (!server.getVersion().isAtLeast(minVersion))
      {
        continue;
      }
      // Strict less-than keeps the first server on a tie.
      if (best == null || usage(server) < usage(best))
      {
        best = server;
      }
    }
    if (best == null)
    {
      throw new NoAvailableServer();
    }
    return best;
  }

  private static double usage(LibreServerStatus server)
  {
    if (server.getTotalAvailableMemory() <= 0)
    {
      // With no total reported, the used byte count itself is returned, for example 500 rather
      // than a share such as 0.25.
      return server.getUsedMemory();
    }
    return (double) server.getUsedMemory() / server.getTotalAvailableMemory();
  }
}
