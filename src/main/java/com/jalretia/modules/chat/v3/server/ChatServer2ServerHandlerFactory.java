/*
 * Abstracts creation of a ChatServer2ServerHandler from provisioning, a synchronization listener,
 * an optional remote server URL and the initialSync flag.
 */
package com.jalretia.modules.chat.v3.server;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.destinations.ChatServer2ServerHandler;

import org.openzal.zal.Provisioning;

public interface ChatServer2ServerHandlerFactory
{
  ChatServer2ServerHandler create(
      Provisioning provisioning,
      ChatServer2ServerHandler.SynchronizationListener synchronizationListener,
      Optional<String> remoteServerUrl,
      boolean initialSync
  );
}
