/*
 * Builds a conversation_takeover event that names the moved conversation and this server, and adds
 * the parent conversation id only when one is given. It hands the event to the EventRouter as an
 * internal chat event sent from this server.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.InternalChatEvent;

import org.openzal.zal.Provisioning;

class TeamInternalUtils
{
  /**
   * Tells every server that this server now holds a moved room, so that they route it here.
   */
  static void notifyTakeOver(
    Optional<String> parentConversation,
    String conversationId,
    Provisioning provisioning,
    EventRouter eventRouter
  )
    throws ServiceUnavailableException
  {
    final Container event = new ContainerImpl();
    event.putString("type", "conversation_takeover");
    event.putString("conversation_id", conversationId);
    event.putString("server", provisioning.getLocalServer().getName());
    // Without a parent, the event has no parent_id key at all rather than an empty one.
    if( parentConversation.hasValue() )
    {
      event.putString("parent_id", parentConversation.get());
    }
    eventRouter.notifyInternalEvent(new InternalChatEvent(
      provisioning.getLocalServer().getName(),
      1,
      18,
      event
    ));
  }
}
