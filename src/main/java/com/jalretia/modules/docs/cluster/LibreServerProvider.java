package com.jalretia.modules.docs.cluster;

import com.jalretia.modules.docs.document.DocumentUuid;

/**
 * Tells which document server a document is opened on.
 */
public interface LibreServerProvider
{
  LibreServerStatus getServerFor(DocumentUuid documentUuid) throws NoAvailableServer;
}
