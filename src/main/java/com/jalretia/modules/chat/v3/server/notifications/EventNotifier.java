/*
 * Single-method sink that accepts one ChatEvent at a time for delivery.
 */
package com.jalretia.modules.chat.v3.server.notifications;

public interface EventNotifier {

  void notify(ChatEvent event);
}
