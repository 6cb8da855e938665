package com.jalretia.modules.docs.cluster;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.docs.document.DocumentUuid;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each open document on one document server, so that everyone editing it edits together: a
 * document goes to the least loaded server when it is first opened, and stays there while that
 * server is online and until it is released.
 */
@Singleton
public class LibreServerProviderImpl implements LibreServerProvider
{
  private static final DocsVersion sANY_VERSION = new DocsVersion(0, 0, 0);

  private final ClusterStatusProviderService mClusterStatusProviderService;
  private final LibreServerSelectorByUsedMem mLibreServerSelector;
  private final Map<DocumentUuid, String>    mDocumentServers;

  @Inject
  public LibreServerProviderImpl(
    ClusterStatusProviderService clusterStatusProviderService,
    LibreServerSelectorByUsedMem libreServerSelector
  )
  {
    mClusterStatusProviderService = clusterStatusProviderService;
    mLibreServerSelector = libreServerSelector;
    mDocumentServers = new HashMap<>();
  }

  @Override
  public synchronized LibreServerStatus getServerFor(DocumentUuid documentUuid) throws NoAvailableServer
  {
    String serverId = mDocumentServers.get(documentUuid);
    if (serverId != null)
    {
      for (LibreServerStatus server : mClusterStatusProviderService.getCurrentStatus())
      {
        if (server.getLibreServerConfig().getServerId().equals(serverId))
        {
          return server;
        }
      }
    }
    LibreServerStatus server = mLibreServerSelector.select(mClusterStatusProviderService.getCurrentStatus(), sANY_VERSION);
    mDocumentServers.put(documentUuid, server.getLibreServerConfig().getServerId());
    return server;
  }

  public synchronized void removeDocument(DocumentUuid documentUuid)
  {
    mDocumentServers.remove(documentUuid);
  }
}
