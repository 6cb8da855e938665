package com.jalretia.modules.chat.server.events;

/**
 * Tells the events that wait in a session's queue until its client takes them (true) from those
 * worth nothing once late (false).
 */
public interface EventQueueFilterEvent extends EventInterpreter<Boolean>
{
}
