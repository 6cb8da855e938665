/*
 * Receiver that EventRouter calls for each chat event delivered locally.
 */
package com.jalretia.modules.chat.v3.server.notifications;

public interface NotificationEngine
{
  void notify(ChatEvent event);
}
