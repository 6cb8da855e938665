/*
 * Extends EventInterpreter with interpret overloads for the Jingle, IQ, roster delimiter, room and
 * other event types; several are marked @Override because they redeclare base methods. The events
 * in this package test for this interface inside interpret and cast to it, so they reach these
 * overloads with their exact types. Any implementation must supply all of them.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.exceptions.ChatException;

public interface ZxEventInterpreter<T> extends EventInterpreter<T>
{
   @Override
   T interpret(EventSharedFile event) throws ChatException;

   T interpret(EventJingleSessionInitiate event)
      throws ChatException;

   T interpret(EventJingleSessionTerminate event)
      throws ChatException;

   T interpret(EventJingleSessionNegotiation event)
      throws ChatException;

   T interpret(EventJingleSessionAccept event)
      throws ChatException;

   T interpret(EventJingleTransportInfo event)
      throws ChatException;

   T interpret(DelayedEventMessage event)
           throws ChatException;

   T interpret(ZxEventSoapSessionRegistered event)
           throws ChatException;

   T interpret(EventInviteToRoom event)
           throws ChatException;

   T interpret(EventRoomTopic event)
           throws ChatException;

   @Override
   T interpret(EventMessage event)
      throws ChatException;

   @Override
   T interpret(EventStatusChanged event)
     throws ChatException;

   @Override
   T interpret(EventDiscovery event)
     throws ChatException;

   T interpret(ZxEventIqError event)
     throws ChatException;

   T interpret(ZxEventIqResult event)
     throws ChatException;

   T interpret(ZxEventRosterDelimiter event)
     throws ChatException;

   /**
    * Reached from ZxCreateRoomEvent.interpret, and below from ZxDestroyRoomEvent.interpret, after
    * their instanceof check and cast.
    */
   T interpret(ZxCreateRoomEvent event)
      throws ChatException;

   T interpret(EventUserCapabilities event)
     throws ChatException;

   T interpret(ZxDestroyRoomEvent event)
    throws ChatException;
}
