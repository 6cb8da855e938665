/*
 * Contract for sending containers to chat servers, with or without a target server name, or to all
 * of them, plus a query on whether sync has finished.
 */
package com.jalretia.modules.chat.v3.server.destinations;

import com.jalretia.lib.Container;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;

public interface LocalServerDestination
{
  void deliver(String server, Container message) throws ServiceUnavailableException;
  void deliver(Container message) throws ServiceUnavailableException;

  @SuppressWarnings("unused")
  void deliverToAll(Container message);

  boolean isFullySynced();
}
