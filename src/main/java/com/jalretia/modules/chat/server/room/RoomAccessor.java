/*
 * A contract for chat-room storage: creating rooms of several kinds, destroying them, tracking
 * subscriptions and member presence, mapping between room and original addresses, and listing
 * rooms and channels. Most methods that change state declare ChatDbException, and most of those
 * also declare UnavailableResource. Member iteration goes through Visitor callbacks, while
 * snapshot methods return collections. DiscoRoomReplyDestination calls getRelatedRooms and
 * snapshotAllSubscribedAddresses.
 */
package com.jalretia.modules.chat.server.room;

import com.jalretia.lib.Optional;
import com.jalretia.lib.Visitor;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.RoomType;
import com.jalretia.modules.chat.server.exceptions.ChatDbException;
import com.jalretia.modules.chat.server.exceptions.UnavailableResource;
import com.jalretia.modules.chat.server.status.Status;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface RoomAccessor
{
  void addInstantMeeting(SpecificAddress roomAddress, String name, SpecificAddress originalAddress) throws UnavailableResource, ChatDbException;

  void addGroup(SpecificAddress roomAddress, String owner) throws UnavailableResource, ChatDbException;

  void addSpace(SpecificAddress roomAddress, String owner, List<SpecificAddress> members) throws UnavailableResource, ChatDbException;

  void addChannel(SpecificAddress roomAddress, String name, String topic, List<SpecificAddress> admin) throws UnavailableResource, ChatDbException;

  /**
   * Unlike the add methods, destroy declares only ChatDbException.
   */
  void destroy(SpecificAddress roomAddress) throws ChatDbException;

  /**
   * The boolean result is the implementation's report of the update.
   */
  boolean updateMemberPresence(SpecificAddress originalAddress, SpecificAddress roomAddress, Status presence) throws UnavailableResource, ChatDbException;

  Collection<SpecificAddress> snapshotOnlineOriginalAddresses(SpecificAddress roomAddress);

  /**
   * An overload of the method above that also takes an original address.
   */
  Collection<SpecificAddress> snapshotOnlineOriginalAddresses(SpecificAddress roomAddress, SpecificAddress originalAddress);

  void visitRoomMembers(SpecificAddress roomAddress, SpecificAddress originalAddress, Visitor<RoomMember> visitor);

  void visitRoomMembers(SpecificAddress roomAddress, Visitor<RoomMember> visitor);

  void visitEverybody(SpecificAddress roomAddress, Visitor<RoomMember> roomMemberVisitor);

  void visitAllSubscribersWithoutResource(SpecificAddress channelAddressBare, Visitor<RoomMember> roomMemberVisitor);

  boolean hasRoom(SpecificAddress roomAddress);

  /**
   * An empty Optional stands for an address with no mapping. The two parameters are both
   * addresses, so their order matters.
   */
  Optional<SpecificAddress> toRoomAddress(SpecificAddress address, SpecificAddress originalAddress);

  Optional<SpecificAddress> toOriginalAddress(SpecificAddress address, SpecificAddress originalAddress);

  /**
   * A variant of toOriginalAddress whose name says it keeps the resource part.
   */
  Optional<SpecificAddress> toOriginalAddressIncludeResource(SpecificAddress address, SpecificAddress originalAddress);

  void updateRoomTopic(SpecificAddress roomAddress, String topic) throws UnavailableResource, ChatDbException;

  String getRoomTopic(SpecificAddress roomAddress);

  List<SpecificAddress> getRoomOwner(SpecificAddress roomAddress);

  Map<SpecificAddress, String> getRooms();

  /**
   * DiscoRoomReplyDestination calls isEmpty on this result, so it must not be null. An empty list
   * produces a discovery reply with no items.
   */
  List<SpecificAddress> getRelatedRooms(SpecificAddress originalAddress);

  List<SpecificAddress> getSubscribedChannels(SpecificAddress roomAddress, SpecificAddress originalAddress);

  List<SpecificAddress> getUnsubscribedChannels(SpecificAddress roomAddress, SpecificAddress originalAddress);

  boolean addSubscription(SpecificAddress roomAddress, SpecificAddress originalAddress) throws UnavailableResource, ChatDbException;

  /**
   * Unlike addSubscription, this declares only ChatDbException and returns nothing.
   */
  void removeSubscription(SpecificAddress roomAddress, SpecificAddress originalAddress) throws ChatDbException;

  boolean isSubscribed(SpecificAddress roomAddress, SpecificAddress originalAddress);

  boolean isResourceAddressOnline(SpecificAddress roomAddress, SpecificAddress userAddress);

  /**
   * On boot completion, each returned address receives one discovery reply.
   */
  Collection<SpecificAddress> snapshotAllSubscribedAddresses();

  /**
   * Read-only, yet it declares UnavailableResource.
   */
  RoomType getRoomType(SpecificAddress roomAddress) throws UnavailableResource;

  boolean isJoinable(SpecificAddress roomAddressBare, SpecificAddress originalAddressBare);
}
