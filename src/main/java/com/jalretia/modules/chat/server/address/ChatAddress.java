package com.jalretia.modules.chat.server.address;

/**
 * Where an event goes: one user, room or server address, or every server.
 */
public interface ChatAddress
{
  /**
   * The address without its resource: "user@example.com/phone" gives "user@example.com".
   */
  ChatAddress withoutResource();

  String resource();
}
