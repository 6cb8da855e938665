package com.jalretia.modules.chat.server;

/**
 * The order in which the event router asks destination providers, highest first.
 */
public enum Priority
{
  HIGHEST_PRIORITY,
  NORMAL_PRIORITY,
  LOWEST_PRIORITY
}
