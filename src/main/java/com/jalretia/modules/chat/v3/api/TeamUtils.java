package com.jalretia.modules.chat.v3.api;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.InternalChatEvent;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * Helpers shared by the team APIs. A one-to-one conversation has no row of its own: its id is the
 * two members' account ids, sorted and joined by {@link #sSINGLE_CONVERSATION_SEPARATOR}, so the
 * members can be read back from the id. Room ids never contain that separator.
 */
public class TeamUtils
{
  public static final String sSINGLE_CONVERSATION_SEPARATOR = "/";

  private TeamUtils()
  {
  }

  public static boolean isSingleConversationId(String conversationId)
  {
    final String[] parts = conversationId.split(sSINGLE_CONVERSATION_SEPARATOR, -1);
    return parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty();
  }

  /**
   * The same id whichever of the two users comes first.
   */
  public static String toConversationId(String userId, String buddyId)
  {
    return userId.compareTo(buddyId) <= 0
      ? userId + sSINGLE_CONVERSATION_SEPARATOR + buddyId
      : buddyId + sSINGLE_CONVERSATION_SEPARATOR + userId;
  }

  /**
   * The two members of a one-to-one conversation; an empty list for a room id.
   */
  public static List<String> getMembers(String conversationId)
  {
    if( !isSingleConversationId(conversationId) )
    {
      return Collections.emptyList();
    }
    return Arrays.asList(conversationId.split(sSINGLE_CONVERSATION_SEPARATOR));
  }

  /**
   * The member of a one-to-one conversation who is not the user. For an id the user is not part
   * of, or for a room id, the id itself comes back, so callers must check membership first.
   */
  public static String getBuddy(String userId, String conversationId)
  {
    final List<String> members = getMembers(conversationId);
    if( members.size() != 2 )
    {
      return conversationId;
    }
    if( members.get(0).equals(userId) )
    {
      return members.get(1);
    }
    if( members.get(1).equals(userId) )
    {
      return members.get(0);
    }
    return conversationId;
  }

  /**
   * The first error among the checks, in the order given.
   */
  @SafeVarargs
  public static Optional<Answer> conditionChecker(Optional<Answer>... checks)
  {
    for( Optional<Answer> check : checks )
    {
      if( check.hasValue() )
      {
        return check;
      }
    }
    return Optional.empty();
  }

  public static Optional<Answer> checkUserInGroup(List<String> members, Request request)
  {
    if( members.contains(request.getUserId()) )
    {
      return Optional.empty();
    }
    final Container body = new ContainerImpl();
    body.putString("error", "user_is_not_a_member");
    body.putString("__debug_info", "User " + request.getUserId() + " is not a member of the conversation");
    return Optional.of(request.answer(403, body));
  }

  public static Optional<Answer> checkUserInSingleConversation(String conversationId, Request request)
  {
    return checkUserInGroup(getMembers(conversationId), request);
  }

  public static Optional<Answer> checkNotOneToOneConversation(String conversationId, Request request)
  {
    if( !isSingleConversationId(conversationId) )
    {
      return Optional.empty();
    }
    final Container body = new ContainerImpl();
    body.putString("error", "invalid_conversation_type");
    body.putString("__debug_info", "Conversation " + conversationId + " is a one-to-one conversation");
    return Optional.of(request.answer(400, body));
  }

  public static Optional<Answer> checkRoomExists(ClusterResolver clusterResolver, String conversationId, Request request)
  {
    if( clusterResolver.resolveRoom(conversationId).hasValue() )
    {
      return Optional.empty();
    }
    final Container body = new ContainerImpl();
    body.putString("error", "not_found");
    body.putString("conversation_id", conversationId);
    body.putString("__debug_info", "Room " + conversationId + " was not found");
    return Optional.of(request.answer(404, body));
  }

  /**
   * A one-to-one conversation exists once the requester has a message in it, the conversation
   * created message included.
   */
  public static Optional<Answer> checkOneToOneExists(
    ImMessageStatements imMessageStatements,
    String conversationId,
    Request request
  )
    throws SQLException
  {
    final Optional<Answer> notMember = checkUserInSingleConversation(conversationId, request);
    if( notMember.hasValue() )
    {
      return notMember;
    }
    final boolean exists = !imMessageStatements.query(
      request.getUserId(),
      getBuddy(request.getUserId(), conversationId),
      Optional.empty(),
      Optional.empty(),
      Optional.of(1)
    ).isEmpty();
    if( exists )
    {
      return Optional.empty();
    }
    final Container body = new ContainerImpl();
    body.putString("error", "conversation_not_found");
    body.putString("conversation_id", conversationId);
    body.putString("__debug_info", "Conversation " + conversationId + " was not found");
    return Optional.of(request.answer(404, body));
  }

  /**
   * The hash that public room links carry: the conversation id and the time it was made, in URL
   * safe base64. A new hash for the same room differs from the old one.
   */
  public static String encodeUuidHash(String conversationId, Clock clock)
  {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(
      (conversationId + sSINGLE_CONVERSATION_SEPARATOR + clock.now()).getBytes(StandardCharsets.UTF_8)
    );
  }

  /**
   * The conversation id inside a link hash. Throws IllegalArgumentException for text that no
   * encodeUuidHash call produced.
   */
  public static String decodeUuidHash(String hash)
  {
    final String decoded = new String(Base64.getUrlDecoder().decode(hash), StandardCharsets.UTF_8);
    final int separator = decoded.lastIndexOf(sSINGLE_CONVERSATION_SEPARATOR);
    if( separator <= 0 )
    {
      throw new IllegalArgumentException("Invalid hash " + hash);
    }
    Long.parseLong(decoded.substring(separator + 1));
    return decoded.substring(0, separator);
  }

  /**
   * The display name of an account, its address when it has none, and the id itself for an unknown
   * account.
   */
  public static String getUserName(Provisioning provisioning, String userId)
  {
    final Account account = provisioning.getAccountById(userId);
    if( account == null )
    {
      return userId;
    }
    final String displayName = account.getDisplayName();
    return displayName == null || displayName.isEmpty() ? account.getName() : displayName;
  }

  /**
   * A group is known by its topic; every other room by its name.
   */
  public static String getRoomTitle(
    RoomStatements roomStatements,
    Provisioning provisioning,
    String conversationId,
    RoomType roomType
  )
  {
    final Optional<RoomStatements.RoomInfo> roomInfo;
    try
    {
      roomInfo = roomStatements.getRoomInfo(conversationId, roomType);
    }
    catch( SQLException e )
    {
      throw new IllegalStateException("Unable to read room " + conversationId, e);
    }
    if( !roomInfo.hasValue() )
    {
      return "";
    }
    if( roomType == RoomType.Group )
    {
      return roomInfo.get().getTopic().optValue("");
    }
    return roomInfo.get().getName().optValue("");
  }

  /**
   * The title of a room from the details getConversation answers with: its name, or for a group
   * its topic.
   */
  public static String getRoomTitle(Provisioning provisioning, Container conversationDetails)
  {
    return conversationDetails.optString("name", conversationDetails.optString("topic", ""));
  }

  /**
   * Name of the drive folder that holds a conversation's attachments: the title, followed by the
   * conversation id so that two conversations with the same title get different folders.
   */
  public static String formatAttachmentFolderName(String conversationId, String title)
  {
    final String safeTitle = title.replace('/', '_').trim();
    final String safeId = conversationId.replace('/', '_');
    return safeTitle.isEmpty() ? safeId : safeTitle + " (" + safeId + ")";
  }

  /**
   * A content id for an image embedded in an email, unique for each call.
   */
  public static String generateMimeCID(String name)
  {
    return name + "." + UUID.randomUUID();
  }

  /**
   * The extra information of a shared file message: name, size as a number, and content type.
   */
  public static Container generateTypeExtraInfoFromBody(Container body)
  {
    final Container extraInfo = new ContainerImpl();
    extraInfo.putString("file_name", body.getString("file_name"));
    extraInfo.putLong("file_size", Long.parseLong(body.getString("file_size")));
    extraInfo.putString("content_type", body.getString("content_type"));
    return extraInfo;
  }

  public static boolean isPossibleEmailAddress(String text)
  {
    final int at = text.lastIndexOf('@');
    return at > 0 && at < text.length() - 1 && text.indexOf(' ') < 0;
  }

  /**
   * Every address invited: "invited_emails" as given, then the addresses of the accounts in
   * "invited_user_ids". Each address comes once.
   */
  public static List<String> extractAllEmails(Provisioning provisioning, Request request)
  {
    final Set<String> emails = new LinkedHashSet<>();
    for( String email : request.getBody().optListString("invited_emails", Collections.emptyList()) )
    {
      emails.add(email);
    }
    for( String userId : request.getBody().optListString("invited_user_ids", Collections.emptyList()) )
    {
      final Account account = provisioning.getAccountById(userId);
      if( account != null )
      {
        emails.add(account.getName());
      }
    }
    return new ArrayList<>(emails);
  }

  /**
   * The accounts of this mail system invited: the existing ones among "invited_user_ids", then the
   * accounts of the "invited_emails" addresses. Each id comes once.
   */
  public static List<String> extractInternalUserIds(Provisioning provisioning, Request request)
  {
    final Set<String> ids = new LinkedHashSet<>();
    for( String userId : request.getBody().optListString("invited_user_ids", Collections.emptyList()) )
    {
      if( provisioning.getAccountById(userId) != null )
      {
        ids.add(userId);
      }
    }
    for( String email : request.getBody().optListString("invited_emails", Collections.emptyList()) )
    {
      final Account account = provisioning.getAccountByName(email);
      if( account != null )
      {
        ids.add(account.getId());
      }
    }
    return new ArrayList<>(ids);
  }

  /**
   * Asks getUserDetails about the account and returns its user details.
   */
  public static Container getUserDetails(
    Account account,
    int apiVersion,
    RequestRouter requestRouter,
    Provisioning provisioning
  )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    final Container body = new ContainerImpl();
    body.putListString("user_ids", Collections.singletonList(account.getId()));
    final Answer answer = requestRouter.processRequest(new Request(
      provisioning.getLocalServer().getName(),
      provisioning.getLocalServer().getName(),
      account.getId(),
      apiVersion,
      "getUserDetails",
      false,
      body
    ));
    return answer.getBody()
      .getContainer("results")
      .getContainer(account.getId())
      .getContainer("user_details");
  }

  /**
   * Tells the user, and everyone the user has a one-to-one conversation with, the new details of
   * the user.
   */
  public static void notifyChangesToInterestedBuddies(
    String accountId,
    Container userDetails,
    ImMessageStatements imMessageStatements,
    EventRouter eventRouter
  )
    throws SQLException
  {
    final Container event = new ContainerImpl();
    event.putString("type", "user_details");
    event.putString("from", accountId);
    event.putContainer("user_details", userDetails);

    final Set<String> buddies = new LinkedHashSet<>();
    buddies.add(accountId);
    buddies.addAll(imMessageStatements.queryAllSingleConversationDestinations(accountId, Optional.empty()));
    for( String buddy : buddies )
    {
      eventRouter.notifyEvent(new ChatEvent(Optional.of(accountId), buddy, 1, 18, false, event));
    }
  }

  /**
   * Announces a room created on this server to every server, this one included, so that all of
   * them can resolve it.
   */
  public static void notifyNewRoom(
    Optional<String> parentConversation,
    String conversationId,
    Provisioning provisioning,
    EventRouter eventRouter
  )
    throws ServiceUnavailableException
  {
    final Container event = new ContainerImpl();
    event.putString("type", "new_conversation");
    event.putString("conversation_id", conversationId);
    event.putString("server", provisioning.getLocalServer().getName());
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

  /**
   * Reads a message through getMessage as the requester would. Either the message or the error
   * answer is present.
   */
  public static Pair<Optional<Container>, Optional<Answer>> retrieveMessage(
    String messageId,
    String conversationId,
    String requester,
    int apiVersion,
    RequestRouter requestRouter,
    Provisioning provisioning
  )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    final Container body = new ContainerImpl();
    body.putString("message_id", messageId);
    body.putString("conversation_id", conversationId);
    final Answer answer = requestRouter.processRequest(new Request(
      provisioning.getLocalServer().getName(),
      provisioning.getLocalServer().getName(),
      requester,
      apiVersion,
      "getMessage",
      false,
      body
    ));
    if( answer.getHttpStatus() == 200 )
    {
      return new Pair<>(Optional.of(answer.getBody()), Optional.empty());
    }
    return new Pair<>(Optional.empty(), Optional.of(answer));
  }
}
