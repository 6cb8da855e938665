/*
 * Builds per-recipient ChatEvent instances for conversation, meeting and single-user events and
 * hands each one to EventRouter.notifyEvent. notifyConversationEvent dispatches on the
 * conversation id: single conversations go to notifyMembersSingleChatEvent, and the others look up
 * the room type and use notifyMembersEvent. Every path stamps type and other fields on containers
 * obtained from DeepCopy.cloneContainer, not on the caller's argument. Mute flags for
 * conversations come from RoomStatements for each recipient, while meeting and direct-user events
 * are never muted.
 */
package com.jalretia.modules.chat.v3.server.notifications;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.NotificationStatus;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.meetings.domain.Meeting;
import com.jalretia.utils.DeepCopy;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Provisioning;

@Singleton
public class EventHandler {

  private final EventRouter mEventRouter;
  private final Provisioning mProvisioning;
  private final RoomStatements mRoomStatements;

  @Inject
  public EventHandler(final EventRouter eventRouter,
                      final Provisioning provisioning,
                      final RoomStatements roomStatements) {
    mEventRouter = eventRouter;
    mProvisioning = provisioning;
    mRoomStatements = roomStatements;
  }

  public void notifyMembersSingleChatEvent(@Nullable String sender,
      String conversationId, String eventType, Container event, int minApiVersion, int maxApiVersion)
      throws SQLException {

    // type and conversation_type are set before the second clone so that both recipients'
    // containers carry them.
    Container copiedEvent = DeepCopy.cloneContainer(event);
    copiedEvent.putString("type", eventType);
    copiedEvent.putString("conversation_type", "single");

    Container receiverEvent = DeepCopy.cloneContainer(copiedEvent);
    final List<String> members = TeamUtils.getMembers(conversationId);
    // The titles are crossed. Member 0 receives copiedEvent, titled with member 1's name, and
    // member 1 receives receiverEvent, titled with member 0's name, so each side sees the other
    // person. getMembers must return at least two entries, otherwise get(1) throws.
    receiverEvent.putString("conversation_title", TeamUtils.getUserName(mProvisioning, members.get(0)));
    copiedEvent.putString("conversation_title", TeamUtils.getUserName(mProvisioning, members.get(1)));

    mEventRouter.notifyEvent(
        new ChatEvent(
            Optional.of(sender),
            members.get(0),
            minApiVersion,
            maxApiVersion,
            NotificationStatus.MUTED.equals(mRoomStatements.checkConversationNotificationStatus(members.get(0), members.get(1))),
            copiedEvent
        )
    );

    mEventRouter.notifyEvent(
        new ChatEvent(
            Optional.of(sender),
            members.get(1),
            minApiVersion,
            maxApiVersion,
            NotificationStatus.MUTED.equals(mRoomStatements.checkConversationNotificationStatus(members.get(1), members.get(0))),
            receiverEvent
        )
    );
  }

  public void notifyMembersEvent(@Nullable String sender, String conversationId, RoomType roomType,
                                 String eventType,
                                 Container event, int minApiVersion, int maxApiVersion)
      throws SQLException {

    Container copiedEvent = DeepCopy.cloneContainer(event);
    copiedEvent.putString("type", eventType);
    copiedEvent.putString("conversation_type", roomType.toTeam());
    copiedEvent.putString("conversation_title", TeamUtils.getRoomTitle(mRoomStatements, mProvisioning, conversationId, roomType));

    // One query fetches every user who muted the conversation, and the set is reused for each
    // recipient instead of querying per member.
    Set<String> membersThatHasMutedTheConversation =
        mRoomStatements.getAllUsersThatHasMutedAConversation(conversationId);

    // This event was sent by this user, we echo back
    if (sender != null) {
      // The sender gets an echo that still contains temporary_client_message_id. With a null
      // sender no echo is sent.
      mEventRouter.notifyEvent(
          new ChatEvent(
              Optional.of(sender),
              sender,
              minApiVersion,
              maxApiVersion,
              membersThatHasMutedTheConversation.contains(sender),
              copiedEvent
          )
      );
    }

    // The other members don't receive the sender's `temporary_client_message_id`
    Container eventForReceivers = DeepCopy.cloneContainer(copiedEvent);
    eventForReceivers.remove("temporary_client_message_id");

    // The filter keeps the sender, when present, out of this loop, so a sender who is also a
    // member receives exactly one event. A null sender matches no member, so every member is
    // notified. All receivers share the single eventForReceivers container.
    mRoomStatements.getMembers(conversationId)
        .stream()
        .filter(member -> !member.equals(sender))
        .forEach(member -> {
          mEventRouter.notifyEvent(
              new ChatEvent(
                  sender == null ? Optional.empty() : Optional.of(sender),
                  member,
                  minApiVersion,
                  maxApiVersion,
                  membersThatHasMutedTheConversation.contains(member),
                  eventForReceivers
              )
          );
        });
  }

  /**
   * @throws SQLException forwards SQLExceptions to the caller
   */
  public void notifyConversationEvent(@Nullable String sender,
                                      String roomId, String eventType,
                                      Container event,
                                      int minApiVersion, int maxApiVersion) throws SQLException {
    // A single conversation id takes the two-member path. Any other id needs a known room type,
    // and an unknown room throws a RuntimeException naming the room, not an SQLException.
    if (TeamUtils.isSingleConversationId(roomId)) {
      notifyMembersSingleChatEvent(sender, roomId, eventType, event, minApiVersion, maxApiVersion);
    }
    else {
      Optional<RoomType> roomType = mRoomStatements.getRoomType(roomId);
      if (!roomType.hasValue()) {
        throw new RuntimeException("Room " + roomId + " not found");
      }

      notifyMembersEvent(sender, roomId, roomType.get(), eventType, event, minApiVersion,
          maxApiVersion);
    }
  }

  public void notifyMeetingEvent(@Nullable String sender, Meeting meeting,
                                 String eventType, Container event,
                                 int minApiVersion, int maxApiVersion) {
    // One event is sent per meeting member entry, each in its own copy carrying that entry's
    // target_session_id. A user listed with two sessions therefore receives two events, each
    // naming one session.
    meeting.getMembers().forEach(member -> {
      Container copiedEvent = DeepCopy.cloneContainer(event);
      copiedEvent.putString("type", eventType);
      copiedEvent.putString("target_session_id", member.getSessionId());

      mEventRouter.notifyEvent(
          new ChatEvent(
              sender == null ? Optional.empty() : Optional.of(sender),
              member.getUserId(),
              minApiVersion,
              maxApiVersion,
              false,
              copiedEvent
          )
      );
    });
  }

  public void notifyUser(@Nullable String originUser, String destinationUser,
                         int minApiVersion, int maxApiVersion, String eventType, Container event) {
    // A single recipient gets one copy of the event with its type set, and the event is never
    // marked muted.
    Container copiedEvent = DeepCopy.cloneContainer(event);
    copiedEvent.putString("type", eventType);

    mEventRouter.notifyEvent(
        new ChatEvent(
            originUser == null ? Optional.empty() : Optional.of(originUser),
            destinationUser,
            minApiVersion,
            maxApiVersion,
            false,
            copiedEvent
        )
    );
  }

}
