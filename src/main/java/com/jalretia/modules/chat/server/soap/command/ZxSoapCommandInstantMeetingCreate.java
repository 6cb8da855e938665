/*
 * Creates an instant meeting. A new random meeting id gives the room address, a server is picked
 * from the host set, and the id and a public join link are written into the SOAP response while
 * the list is built. The single operation then emits a create-instant-meeting event that names the
 * picked server both as the event's target and as the room's server.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.ChatDbAddressConverter;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.ZxCreateRoomEvent;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.operations.ChatOperation;
import com.jalretia.modules.chat.server.operations.CreateInstantMeetingOperation;
import com.jalretia.modules.chat.server.room.RoomAccessor;
import com.jalretia.modules.chat.v3.server.providers.ServerHostSetProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;
import org.openzal.zal.soap.SoapResponse;

/**
 * An instant meeting with a "topic" and its "invitees", on the next server that stores rooms; the
 * response carries its id and the link guests join it with. A previous instant meeting of the
 * sender is destroyed by the room service when this one is created.
 */
public class ZxSoapCommandInstantMeetingCreate extends SoapCommand
{
  private final SoapResponse           mSoapResponse;
  private final ServerHostSetProvider  mServerHostSetProvider;
  private final ChatDbAddressConverter mChatDbAddressConverter;
  private final Provisioning           mProvisioning;

  public ZxSoapCommandInstantMeetingCreate(
    SoapResponse soapResponse,
    SpecificAddress senderAddress,
    Map<String, String> parameters,
    ServerHostSetProvider serverHostSetProvider,
    ChatDbAddressConverter chatDbAddressConverter,
    RoomAccessor roomAccessor,
    Provisioning provisioning
  )
  {
    super(senderAddress, parameters);
    mSoapResponse = soapResponse;
    mServerHostSetProvider = serverHostSetProvider;
    mChatDbAddressConverter = chatDbAddressConverter;
    mProvisioning = provisioning;
  }

  /**
   * The page of the chat zimlet a guest opens to join the meeting.
   */
  public static String encodeLink(Server server, Domain domain, String meetingId)
  {
    // The meeting path is appended to the domain's public URL for the server, e.g. id "abc" gives
    // a link ending in "/service/extension/chat/meeting/abc".
    return Utils.getPublicURLForDomain(server, domain, "/service/extension/chat/meeting/" + meetingId);
  }

  @Override
  public List<ChatOperation> createOperationList() throws InvalidParameterException
  {
    // Invitees are parsed first, so a malformed list fails before an id is drawn or the response
    // is touched.
    Collection<SpecificAddress> invitees = RoomCreation.invitees(mParameterMap);
    String topic = mParameterMap.getOrDefault("topic", "");
    String message = mParameterMap.getOrDefault("message", "");
    // A random UUID, so each call yields a distinct meeting id and room address.
    String meetingId = UUID.randomUUID().toString();
    SpecificAddress room = CreateInstantMeetingOperation.buildAddress(mSenderAddress.getDomain(), mChatDbAddressConverter, meetingId);
    String server = mServerHostSetProvider.selectNextServer();
    // The sender's address without its resource is used as the account name; that account's domain
    // decides which public URL the link uses.
    Account sender = mProvisioning.assertAccountByName(mSenderAddress.withoutResource().toString());
    // The response is filled before the operation runs, so the client receives the id and link
    // together with the request's reply.
    mSoapResponse.setValue("meeting_id", meetingId);
    mSoapResponse.setValue("link", encodeLink(mProvisioning.getLocalServer(), mProvisioning.getDomain(sender), meetingId));
    // The same picked server is used both as the event target and as the room's server.
    return Collections.singletonList((sessionManager, userProvider) ->
      Collections.singletonList(ZxCreateRoomEvent.makeCreateInstantMeetingEvent(
        mSenderAddress, topic, new Target(new SpecificAddress(server)), invitees, message, room, new Target(new SpecificAddress(server))))
    );
  }
}
