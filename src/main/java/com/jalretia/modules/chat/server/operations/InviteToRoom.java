/*
 * Operation that turns an invite request into a single EventInviteToRoom and does no other work
 * when it is executed.
 */
package com.jalretia.modules.chat.server.operations;

import com.jalretia.lib.EmailTransport;
import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.db.providers.UserProvider;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventInviteToRoom;
import com.jalretia.modules.chat.server.events.RoomType;
import com.jalretia.modules.chat.server.session.SessionManager;

import java.util.Collections;
import java.util.List;

import org.openzal.zal.Provisioning;

/**
 * Asks a room to take a new member: the invitation goes to the room, naming the invitee as the
 * resource of the room's address.
 */
public class InviteToRoom implements ChatOperation
{
  private final RoomType        mRoomType;
  private final SpecificAddress mInviter;
  private final SpecificAddress mInvitee;
  private final SpecificAddress mRoomAddress;
  private final String          mMessage;

  public InviteToRoom(
    Provisioning provisioning,
    EmailTransport emailTransport,
    RoomType roomType,
    SpecificAddress inviter,
    SpecificAddress invitee,
    SpecificAddress roomAddress,
    String message
  )
  {
    mRoomType = roomType;
    mInviter = inviter;
    mInvitee = invitee;
    // The resource is dropped here, so both the target and the room address passed with the event
    // use the bare room address, whatever resource the caller's address carried.
    mRoomAddress = roomAddress.withoutResource();
    mMessage = message;
  }

  @Override
  public List<Event> exec(SessionManager sessionManager, UserProvider userProvider)
  {
    // singletonList returns an immutable one-element list, so callers cannot append further events
    // to it; the invitee's full address, resource included, becomes the target's resource.
    return Collections.singletonList(new EventInviteToRoom(
      mRoomType,
      mInviter,
      new Target(new SpecificAddress(mRoomAddress.toString(), mInvitee.toString())),
      mRoomAddress,
      mMessage
    ));
  }
}
