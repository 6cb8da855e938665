/*
 * Plugs the chat WebSocket handler into the shared HTTP server for the lifetime of the service:
 * start registers it under a path pattern, and stop unregisters that same pattern.
 */
package com.jalretia.modules.chat.v3.services;

import com.google.inject.Inject;
import com.jalretia.lib.HttpServerService;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.v3.server.destinations.LocalServerDestination;
import com.jalretia.modules.chat.v3.server.websockets.ChatWebSocket;

public class ChatWebSocketService implements Service
{
  private final HttpServerService mSocketServerService;
  private final ChatWebSocket     mChatWebSocket;
  private final LocalServerDestination mLocalServerDestination;

  @Inject
  public ChatWebSocketService(
    HttpServerService socketServerService,
    ChatWebSocket chatWebSocket,
    LocalServerDestination localServerDestination
  )
  {
    mSocketServerService = socketServerService;
    mChatWebSocket = chatWebSocket;
    mLocalServerDestination = localServerDestination;
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
    // The pattern accepts the prefix followed by one or more digits, such as /zx/ws-chat/42; stop
    // passes the identical string, so the two must change together.
    mSocketServerService.register("/zx/ws-chat/[0-9]+", mChatWebSocket);
  }

  @Override
  public void stop()
  {
    mSocketServerService.unregister("/zx/ws-chat/[0-9]+");
  }
}
