/*
 * Turns the "invitees" JSON array parameter into one InviteToRoom operation per invitee for the
 * command's target room. For instant meetings it also emails each invitee an HTML and plain-text
 * invitation from the organizer's account. A malformed invitees value is logged and yields an
 * empty list. A failed email is only logged as a warning, and that invitee's invite operation is
 * still added. The HTML comes from a bundled template whose placeholders are filled with strings
 * localized for the organizer's locale.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.lib.EmailMessage;
import com.jalretia.lib.EmailMessageFactory;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.UTF8Control;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.RoomType;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.operations.ChatOperation;
import com.jalretia.modules.chat.server.operations.InviteToRoom;
import com.jalretia.modules.chat.server.room.RoomAccessor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class ZxSoapCommandRoomInvite extends SoapCommand
{
  private final Provisioning       mProvisioning;
  private final EmailTransport mEmailTransport;
  private final EmailMessageFactory mEmailMessageFactory;
  private final RoomAccessor mRoomAccessor;
  /**
   * Only RoomType.InstantMeeting triggers invitation emails; other types produce invite operations
   * alone.
   */
  private final RoomType           mRoomType;

  public ZxSoapCommandRoomInvite(
      Provisioning provisioning,
      EmailTransport emailTransport,
      EmailMessageFactory emailMessageFactory,
      RoomAccessor roomAccessor,
      SpecificAddress senderAddress,
      Map<String, String> parameters,
      RoomType roomType
  )
  {
    super(senderAddress, parameters);
    mProvisioning = provisioning;
    mEmailTransport = emailTransport;
    mEmailMessageFactory = emailMessageFactory;
    mRoomAccessor = roomAccessor;
    mRoomType = roomType;
  }

  @Override
  public List<ChatOperation> createOperationList()
      throws MissingParameterException, InvalidParameterException
  {
    JSONArray invitees;
    try {
      // Any exception while parsing is logged and turns into an empty operation list, so no
      // invitee is processed.
      invitees = JSONArray.fromString(mParameterMap.get("invitees"));
    } catch (Exception e) {
      ZELog.chat.err(ZEUtils.exceptionToString(e));
      return Collections.emptyList();
    }

    SpecificAddress roomAddress = getTargetAddress();
    Iterator<Object> inviteeIterator = invitees.iterator();
    List<ChatOperation> operations = new ArrayList<ChatOperation>();

    while (inviteeIterator.hasNext()) {
      // Each element is cast to String; a non-string element throws ClassCastException, which is
      // not caught here.
      SpecificAddress invitee = new SpecificAddress((String) inviteeIterator.next());

      if (mRoomType == RoomType.InstantMeeting) {
        try {
          // The sender's resource is stripped, and the room topic is fetched again for each
          // invitee.
          sendInvitationEmail(getSenderAddress().withoutResource(), invitee, roomAddress, mRoomAccessor.getRoomTopic(roomAddress));
        } catch (Exception e) {
          ZELog.chat.warn(ZEUtils.exceptionToString(e));
        }
      }

      operations.add(new InviteToRoom(
        mProvisioning,
        mEmailTransport,
        mRoomType,
        mSenderAddress,
        invitee,
        roomAddress,
        ""
      ));
    }

    return operations;
  }

  private void sendInvitationEmail(SpecificAddress senderAddress, SpecificAddress invitedAddress, SpecificAddress roomAddress, String topic)
    throws Exception
  {
    // Any exception from here on propagates to the catch in createOperationList, which logs it and
    // continues with the invite.
    Account organizerAccount = mProvisioning.assertAccountByName(senderAddress.withoutResource().toString());
    ResourceBundle messages = ResourceBundle.getBundle("localization.user", mProvisioning.getLocale(organizerAccount), new UTF8Control());
    // The template is read fully, and the stream is closed in the finally block even if reading
    // fails.
    InputStream is = this.getClass().getResourceAsStream("/html/chat/ext_meetings_invitation.html");
    String html;
    try {
      html = ZEUtils.toString(is);
    } finally {
      ZEUtils.closeQuietly(is);
    }
    // An empty topic falls back to "Instant Meeting" for both the subject and the HTML heading.
    String subject = topic.isEmpty() ? "Instant Meeting" : topic;
    // Only the local part of the room address is passed; for example "m1@host" gives "m1".
    String link = ZxSoapCommandInstantMeetingCreate.encodeLink(
        mProvisioning.getLocalServer(),
        mProvisioning.getDomain(organizerAccount),
        roomAddress.withoutResource().toString().split("@")[0]
    );

    // The subject and display name are HTML-escaped; the link and localized strings are inserted
    // as they are.
    html = html.replace("${topic}", escapeHtml(subject));
    html = html.replace("${description}", escapeHtml(ZEUtils.getDefaultDisplayName(organizerAccount)) + " " + messages.getString("email_invited_you"));
    html = html.replace("${meeting_url}", link);
    html = html.replace("${join}", messages.getString("email_join"));
    html = html.replace("${follow_link}", messages.getString("email_follow_ling"));
    html = html.replace("${footer}", messages.getString("email_generated"));
    // The plain-text alternative is always English, whatever the locale, and ends with the full
    // room address.
    StringBuilder text = new StringBuilder();
    text
        .append(subject).append(".")
        .append("\n")
        .append("\n")
        .append(ZEUtils.getDefaultDisplayName(organizerAccount))
        .append(" invited you to a meeting, join it by visiting the page: ")
        .append("\n")
        .append(link)
        .append("\n")
        .append(roomAddress);

    EmailMessage message = mEmailMessageFactory.create(
      ZEUtils.getDefaultAddress(organizerAccount),
      ZEUtils.getDefaultDisplayName(organizerAccount),
      new String[]{invitedAddress.withoutResource().toString()},
      text.toString(),
      html,
      subject
    );

    mEmailTransport.sendMessage(organizerAccount, message);
  }

  private static String escapeHtml(String s)
  {
    // The ampersand is replaced first so the entities added by later replacements are not escaped
    // twice: "<" becomes "&lt;", not "&amp;lt;".
    return s.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;");
  }
}
