/*
 * Turns chat events into encoders that write them for SOAP clients. createEncoder returns a lambda
 * that, when run on an output container, first writes the four keys every event gets and then
 * hands the same container to a Fields interpreter, which adds the keys of the event's kind by
 * double dispatch through event.interpret. Kinds that Fields does not override fall to the
 * adapter's default and carry only the common keys. The type key is derived from the event's class
 * name, so renaming an event class changes what clients receive. A message-history event nests a
 * complete second encoding of its original message.
 */
package com.jalretia.modules.chat.server.soap.encoders;

import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.chat.server.encoding.Encoder;
import com.jalretia.modules.chat.server.encoding.ZxEncoderFactory;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventIQQuery;
import com.jalretia.modules.chat.server.events.EventInviteToRoom;
import com.jalretia.modules.chat.server.events.EventIsWriting;
import com.jalretia.modules.chat.server.events.EventLastMessageInfo;
import com.jalretia.modules.chat.server.events.EventMessage;
import com.jalretia.modules.chat.server.events.EventMessageAck;
import com.jalretia.modules.chat.server.events.EventMessageHistory;
import com.jalretia.modules.chat.server.events.EventRoomTopic;
import com.jalretia.modules.chat.server.events.EventSharedFile;
import com.jalretia.modules.chat.server.events.EventStatusChanged;
import com.jalretia.modules.chat.server.events.EventXmppPing;
import com.jalretia.modules.chat.server.events.ZxDestroyRoomEvent;
import com.jalretia.modules.chat.server.events.ZxEventInterpreterAdapter;
import com.jalretia.modules.chat.server.events.ZxEventSoapSessionRegistered;
import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * Encodes events for SOAP clients: each is a container with its "type", "id", "from" and
 * "timestamp", and the fields of its kind.
 */
@Singleton
public class SoapEncoderFactory implements ZxEncoderFactory
{
  @Override
  public Encoder createEncoder(Event event)
  {
    // Nothing is read from the event until encode runs on the returned encoder, so what gets
    // written is the event's state at that moment.
    return output -> {
      output.putString("type", typeOf(event));
      output.putString("id", event.getId().toString());
      output.putString("from", event.getSender().toString());
      output.putLong("timestamp", event.getTimestamp());
      event.interpret(new Fields(output));
    };
  }

  /**
   * The cast selects the Event overload, so pings, invites and topics take the generic path.
   * Without the cast, the call would resolve to this same method and recurse.
   */
  @Override
  public Encoder createEncoder(EventXmppPing event)
  {
    return createEncoder((Event) event);
  }

  @Override
  public Encoder createEncoder(EventInviteToRoom event)
  {
    return createEncoder((Event) event);
  }

  @Override
  public Encoder createEncoder(EventRoomTopic eventRoomTopic)
  {
    return createEncoder((Event) eventRoomTopic);
  }

  /**
   * "EventMessageAck" gives "message_ack", "ZxDestroyRoomEvent" gives "destroy_room".
   */
  private static String typeOf(Event event)
  {
    // Strips a leading Zx, then a leading Event, then a trailing Event, in that order. For
    // example, ZxEventSoapSessionRegistered loses Zx, then Event, and leaves
    // SoapSessionRegistered, while ZxDestroyRoomEvent ends as DestroyRoom.
    String name = event.getClass().getSimpleName().replaceFirst("^Zx", "").replaceFirst("^Event", "").replaceFirst("Event$", "");
    // An underscore is inserted only between a lowercase letter and the capital that follows it,
    // so runs of capitals stay joined: IQQuery gives iqquery, and SoapSessionRegistered gives
    // soap_session_registered.
    return name.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
  }

  /**
   * Writes the fields of each event kind into the container it is built with; the encoder lambda
   * creates a new instance on every encode call.
   */
  private static class Fields extends ZxEventInterpreterAdapter<Void>
  {
    private final Container mOutput;

    Fields(Container output)
    {
      // null is what the adapter returns for kinds not overridden here, and every override also
      // returns null, because the encoder ignores the result of interpret.
      super(null);
      mOutput = output;
    }

    @Override
    public Void interpret(EventMessage event)
    {
      mOutput.putString("message", event.getMessage());
      mOutput.putString("target_type", event.getType().name());
      return null;
    }

    @Override
    public Void interpret(EventIsWriting event)
    {
      mOutput.putBoolean("writing", event.isWriting());
      return null;
    }

    @Override
    public Void interpret(EventIQQuery event)
    {
      mOutput.putString("query", event.getQuery());
      return null;
    }

    @Override
    public Void interpret(EventMessageAck event)
    {
      mOutput.putString("message_id", event.getMessageId().toString());
      mOutput.putLong("message_timestamp", event.getMessageTimestamp());
      return null;
    }

    @Override
    public Void interpret(EventStatusChanged event)
    {
      // The status kind is written lower-cased, while target_type keeps the enum name unchanged.
      mOutput.putString("status", event.getStatus().getType().name().toLowerCase());
      mOutput.putString("status_text", event.getStatus().getText());
      mOutput.putString("target_type", event.getType().name());
      return null;
    }

    @Override
    public Void interpret(EventInviteToRoom event)
    {
      mOutput.putString("room", event.getRoomAddress().toString());
      mOutput.putString("room_type", event.getRoomType().name());
      mOutput.putString("invite_message", event.getInviteMessage());
      return null;
    }

    @Override
    public Void interpret(EventRoomTopic event)
    {
      mOutput.putString("topic", event.getRoomTopic());
      // The owner and link keys appear only when present, so a reader of this output cannot count
      // on them.
      event.getOwner().ifPresent(owner -> mOutput.putString("owner", owner));
      event.getLink().ifPresent(link -> mOutput.putString("link", link));
      return null;
    }

    @Override
    public Void interpret(EventSharedFile event)
    {
      mOutput.putString("file_name", event.getFileName());
      mOutput.putString("mime_type", event.getMimeType());
      mOutput.putString("description", event.getDescription());
      mOutput.putString("sid", event.getSid());
      mOutput.putLong("size", event.getSize());
      event.getOriginalSender().ifPresent(sender -> mOutput.putString("original_sender", sender.toString()));
      return null;
    }

    @Override
    public Void interpret(EventLastMessageInfo event)
    {
      // Each present pair writes its left value as the timestamp and its right value as the id; an
      // absent pair writes neither of its two keys.
      event.getLastSentMessageInfo().ifPresent(info -> {
        mOutput.putLong("last_sent_timestamp", info.getLeft());
        mOutput.putString("last_sent_id", info.getRight());
      });
      event.getLastIncomingMessageInfo().ifPresent(info -> {
        mOutput.putLong("last_incoming_timestamp", info.getLeft());
        mOutput.putString("last_incoming_id", info.getRight());
      });
      event.getLastReadMessageInfo().ifPresent(info -> {
        mOutput.putLong("last_read_timestamp", info.getLeft());
        mOutput.putString("last_read_id", info.getRight());
      });
      event.getUnreadCount().ifPresent(count -> mOutput.putLong("unread_count", count));
      return null;
    }

    @Override
    public Void interpret(EventMessageHistory event)
    {
      Container original = new ContainerImpl();
      try
      {
        // Fields is a static nested class with no outer instance, so a new factory encodes the
        // original message into its own container. That container is nested under original and has
        // its own type, id, from and timestamp.
        new SoapEncoderFactory().createEncoder(event.getOriginalMessage()).encode(original);
      }
      catch( ChatException e )
      {
        // The checked ChatException is rethrown unchecked so it can leave interpret.
        throw new IllegalStateException(e);
      }
      mOutput.putContainer("original", original);
      return null;
    }

    @Override
    public Void interpret(ZxDestroyRoomEvent event)
    {
      mOutput.putString("room", event.getRoomAddress().toString());
      mOutput.putBoolean("destroyed", event.isRoomDestroyed());
      return null;
    }

    @Override
    public Void interpret(ZxEventSoapSessionRegistered event)
    {
      mOutput.putString("session_id", event.getSessionId().toString());
      mOutput.putContainer("capabilities", event.getCapabilities());
      return null;
    }
  }
}
