package com.jalretia.modules.chat.server.operations;

import com.jalretia.modules.chat.server.db.providers.UserProvider;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.exceptions.ChatDbException;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.session.SessionManager;

import java.util.List;

/**
 * One step of a client request: it does its work and returns the events to dispatch.
 */
public interface ChatOperation
{
  List<Event> exec(SessionManager sessionManager, UserProvider userProvider) throws ChatException, ChatDbException;
}
