/*
 * Keeps an in-memory registry of chat rooms with their subscribers, online members, owners and
 * topics, keyed by the room address stripped of its resource. Every creation method builds a Room
 * and passes it to addGenericRoom, which refuses duplicates. The other methods look up a Room by
 * that key and then query or change it. One ReentrantLock guards the map and the mutable Room
 * state, and visitor methods copy member lists under the lock and call the visitor only after
 * releasing it. A channel's address is its name, a '#', then its space's bare address, which ties
 * it to that space for joining and listing.
 */
package com.jalretia.modules.chat.server.room;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Optional;
import com.jalretia.lib.Visitor;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.RoomType;
import com.jalretia.modules.chat.server.exceptions.UnavailableResource;
import com.jalretia.modules.chat.server.status.FixedStatus;
import com.jalretia.modules.chat.server.status.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

@Singleton
public class RoomAccessorImpl implements RoomAccessor {
  /**
   * Keyed by the room address string without its resource. For channels the key is the full
   * "name#space" string. Read and written only while mLock is held.
   */
  private final Map<String, Room> mRoomMap = new HashMap<>();
  /**
   * Reentrant, so a method that already holds it (isJoinable) can call getRoom, which locks again,
   * without deadlocking.
   */
  private final ReentrantLock mLock = new ReentrantLock();

  @Inject
  public RoomAccessorImpl() {

  }

  /**
   * The lookup and the put happen inside one lock section, so two concurrent creations with the
   * same bare address cannot both succeed. The loser gets UnavailableResource carrying the bare
   * key.
   */
  private void addGenericRoom(SpecificAddress address, Room newRoom) throws UnavailableResource {
    String rawRoomAddress = address.withoutResource().toString();
    mLock.lock();
    try {
      Room room = mRoomMap.get(rawRoomAddress);
      if (room != null) {
        throw new UnavailableResource(rawRoomAddress);
      }
      mRoomMap.put(rawRoomAddress, newRoom);
    } finally {
      mLock.unlock();
    }
  }

  @Nullable
  private Room getRoom(SpecificAddress address) {
    String rawRoomAddress = address.withoutResource().toString();
    mLock.lock();
    try {
    return mRoomMap.get(rawRoomAddress);
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public void addInstantMeeting(SpecificAddress address, String topic, SpecificAddress owner) throws
        UnavailableResource {
    // The given owner becomes the only owner. Room copies the list, so the immutable singleton
    // list is not kept.
    addGenericRoom(address, new Room(
      address.withoutResource(),
      topic,
      Collections.singletonList(owner),
      RoomType.InstantMeeting
    ));
  }

  @Override
  public void addGroup(SpecificAddress address, String topic) throws UnavailableResource {
    // Groups start with no owners.
    addGenericRoom(address, new Room(
      address.withoutResource(),
      topic,
      Collections.emptyList(),
      RoomType.Group
    ));
  }

  @Override
  public void addSpace(SpecificAddress address, String topic, List<SpecificAddress> roomOwners) throws UnavailableResource {
    addGenericRoom(address, new Room(
      address.withoutResource(),
      topic,
      roomOwners,
      RoomType.Space
    ));
  }

  @Override
  public void addChannel(SpecificAddress spaceAddress, String channelName, String topic, List<SpecificAddress> roomOwners)
    throws UnavailableResource {
    // The space must already exist. Otherwise the exception carries the space's bare address, not
    // the channel's.
    Room spaceRoom = getRoom(spaceAddress);
    if (spaceRoom == null) {
      throw new UnavailableResource(spaceAddress.withoutResource().toString());
    }
    // For example, channel "dev" in space "team@chat/x" gets the address "dev#team@chat".
    // Room.getRelatedSpaceAddress later splits it at the first '#' to recover "team@chat".
    SpecificAddress channelAddress = new SpecificAddress(channelName + '#' + spaceAddress.withoutResource());
    addGenericRoom(channelAddress, new Room(
      channelAddress,
      topic,
      roomOwners,
      RoomType.Channel
    ));
  }

  @Override
  public void destroy(SpecificAddress roomAddress) {
    // Unknown rooms are ignored, so destroying twice is harmless.
    String rawRoomAddress = roomAddress.withoutResource().toString();
    mLock.lock();
    try {
    mRoomMap.remove(rawRoomAddress);
  } finally {
    mLock.unlock();
  }
  }
  /**
   * Updates the presence of a room member. An "unreachable" or "offline" status removes the member
   * from the room.
   * @throws UnavailableResource if the room does not exist
   */

  @Override
  public boolean updateMemberPresence(SpecificAddress roomAddress, SpecificAddress memberAddress, Status memberStatus)
    throws UnavailableResource {
    // Throws only for an unknown room. A non-subscriber's update is ignored inside Room and
    // returns false.
    String rawRoomAddress = roomAddress.withoutResource().toString();
    mLock.lock();
    try {
    Room room = mRoomMap.get(rawRoomAddress);
    if (room == null) {
      throw new UnavailableResource(rawRoomAddress);
    }
    return room.updateStatusMember(memberAddress, memberStatus);
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public Collection<SpecificAddress> snapshotAllSubscribedAddresses() {
    // Addresses are appended room by room, so an address subscribed to several rooms appears once
    // per room.
    List<SpecificAddress> subscribers = new ArrayList<>(2048);
    mLock.lock();
    try {
      for (Room room : mRoomMap.values()) {
        subscribers.addAll(room.getAllSubscribers());
      }
    } finally {
      mLock.unlock();
    }
    return subscribers;
  }

  @Override
  public RoomType getRoomType(SpecificAddress targetRoom) throws UnavailableResource {
    // The room type is final, so reading it after getRoom has released the lock sees the value set
    // at creation.
    Room r = getRoom(targetRoom);
    if (r == null) {
      throw new UnavailableResource(targetRoom.withoutResource().toString());
    }
    return r.getRoomType();
  }

  @Override
  public Collection<SpecificAddress> snapshotOnlineOriginalAddresses(SpecificAddress roomAddress) {
    // The cast picks the two-argument overload, where a null skipAddress means nobody is skipped.
    return snapshotOnlineOriginalAddresses(roomAddress, (SpecificAddress) null);
  }

  @Override
  public Collection<SpecificAddress> snapshotOnlineOriginalAddresses(SpecificAddress roomAddress,
                                                                     SpecificAddress skipAddress) {
    // The key is the address as given, not stripped of its resource. So this finds a room only
    // when roomAddress carries no resource, and otherwise returns an empty set.
    String rawRoomAddress = roomAddress.toString();
    List<RoomMember> members = Collections.emptyList();
    mLock.lock();
    try {
      Room room = mRoomMap.get(rawRoomAddress);
      if (room != null) {
        members = room.onlineMembersSnapshot();
      }
    } finally {
      mLock.unlock();
    }

    // A set, so the bare addresses of one user's several online resources collapse into one entry,
    // except in instant meetings, where resources are kept.
    HashSet<SpecificAddress> onlineMembersAddresses = new HashSet<>(members.size());
    for (RoomMember member : members) {
      SpecificAddress memberOriginalAddress = member.getOriginalAddress().withoutResource();
      // With an empty resource, skipAddress removes every resource of that user: "bob@x" skips
      // "bob@x/phone" and "bob@x/pc". With a resource, only the exact match is skipped:
      // "bob@x/phone" skips just that one.
      if (skipAddress != null) {
        boolean skip;
        if (skipAddress.resource().isEmpty()) {
          skip = memberOriginalAddress.withoutResource().equals(skipAddress);
        } else {
          skip = member.getOriginalAddress().equals(skipAddress);
        }
        if (skip) {
          continue;
        }
      }
      try {
        // Looks up the room type again for each member, taking the lock again. If the room was
        // destroyed after the snapshot, the exception is swallowed and that member is left out.
        if (getRoomType(roomAddress) == RoomType.InstantMeeting) {
          // Instant meetings keep the member address including its resource
          onlineMembersAddresses.add(member.getOriginalAddress());
        } else {
          onlineMembersAddresses.add(memberOriginalAddress);
        }
      } catch (UnavailableResource resource) {
      }
    }
    return onlineMembersAddresses;
  }

  @Override
  public void visitRoomMembers(SpecificAddress roomAddress, SpecificAddress skipAddress,
                               Visitor<RoomMember> visitor) {
    // The key is the address as given. The skip test below compares the full original address,
    // resource included.
    String rawRoomAddress = roomAddress.toString();
    List<RoomMember> snapshot = Collections.emptyList();
    mLock.lock();
    try {
      Room room = mRoomMap.get(rawRoomAddress);
      if (room != null) {
        snapshot = room.onlineMembersSnapshot();
      }
    } finally {
      mLock.unlock();
    }
    // Iterates a copy taken under the lock, so the visitor runs without holding mLock and may call
    // back into this accessor.
    for (RoomMember member : snapshot) {
      if (skipAddress != null && skipAddress.equals(member.getOriginalAddress())) {
        continue;
      }
      visitor.visit(member);
    }
  }

  @Override
  public void visitRoomMembers(SpecificAddress roomAddress, Visitor<RoomMember> visitor) {
    // A null skipAddress visits every online member.
    visitRoomMembers(roomAddress, null, visitor);
  }

  @Override
  public void visitAllSubscribersWithoutResource(SpecificAddress roomAddress, Visitor<RoomMember> visitor) {
    // As in visitRoomMembers, the lookup uses the address as given, without stripping its
    // resource.
    String rawRoomAddress = roomAddress.toString();
    List<RoomMember> snapshot = Collections.emptyList();
    mLock.lock();
    try {
      Room room = mRoomMap.get(rawRoomAddress);
      if (room != null) {
        snapshot = room.allSubscribersWithoutResource();
      }
    } finally {
      mLock.unlock();
    }
    for (RoomMember member : snapshot) {
      visitor.visit(member);
    }
  }

  @Override
  public void visitEverybody(SpecificAddress roomAddress, Visitor<RoomMember> visitor) {
    List<RoomMember> snapshot = Collections.emptyList();
    Set<SpecificAddress> subscribers = Collections.emptySet();
    mLock.lock();
    try {
      // Unlike the visit methods above, this lookup strips the resource from the room address.
      Room room = mRoomMap.get(roomAddress.withoutResource().toString());
      if (room != null) {
        snapshot = room.onlineMembersSnapshot();
        // Copied while locked because getAllSubscribers returns Room's live set, which other
        // threads may change once the lock is released.
        subscribers = new HashSet<>(room.getAllSubscribers());
      }
    } finally {
      mLock.unlock();
    }
    for (RoomMember member : snapshot) {
      visitor.visit(member);
    }
    // Every subscriber is visited as an offline placeholder after the online members. So a
    // subscriber who is online is visited twice: once with its real status and once as offline.
    for (SpecificAddress subscriberAddress : subscribers) {

      //Visit only the user address
      visitor.visit(new RoomMember() {
        @Override
        public SpecificAddress getOriginalAddress() {
          return subscriberAddress;
        }

        @Override
        public SpecificAddress getRoomAddress() {
          // The placeholder's room address uses the subscriber's address as the resource, matching
          // Room.toRoomAddress.
          return new SpecificAddress(roomAddress.withoutResource().toString(), subscriberAddress.toString());
        }

        @Override
        public Status getStatus() {
          return FixedStatus.Offline;
        }
      });
    }
  }

  @Override
  public boolean hasRoom(SpecificAddress specificAddress) {
    mLock.lock();
    try {
      // Checks the address string exactly as given, without stripping the resource.
      return mRoomMap.containsKey(specificAddress.toString());
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public Optional<SpecificAddress> toRoomAddress(SpecificAddress roomAddress, SpecificAddress memberOriginalAddress) {
    mLock.lock();
    try {
      Room room = mRoomMap.get(roomAddress.withoutResource().toString());
      if (room != null) {
        // The result does not depend on whether the member is subscribed or online. It only
        // combines the room address with the member's bare address.
        return new Optional<>(room.toRoomAddress(memberOriginalAddress));
      } else {
        return new Optional<>();
      }
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public Optional<SpecificAddress> toOriginalAddress(SpecificAddress roomAddress, SpecificAddress memberRoomAddress) {
    mLock.lock();
    try {
      Room room = mRoomMap.get(roomAddress.withoutResource().toString());
      if (room != null) {
        // For an existing room, this always returns a present Optional built from the resource of
        // memberRoomAddress.
        return room.toOriginalAddress(memberRoomAddress);
      } else {
        return new Optional<>();
      }
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public Optional<SpecificAddress> toOriginalAddressIncludeResource(SpecificAddress roomAddress, SpecificAddress memberRoomAddress) {
    @SuppressWarnings("unchecked")
    Optional<SpecificAddress>[] address = new Optional[]{Optional.empty()};
    visitRoomMembers(roomAddress, new Visitor<RoomMember>() {
      @Override
      public void visit(RoomMember member) {
        // Compares a member's bare original address with the resource of the member room address.
        // For example, "r@chat/alice@x" matches online member "alice@x/phone" and yields the
        // address including "/phone". If several resources match, the last one visited wins.
        if(member.getOriginalAddress().withoutResource().toString().equals(memberRoomAddress.resource())) {
         address[0] = Optional.of(member.getOriginalAddress());
        }
      }
    });
    return address[0];
  }

  @Override
  public void updateRoomTopic(SpecificAddress roomAddress, String roomSubject) throws UnavailableResource {
    String rawRoomAddress = roomAddress.withoutResource().toString();
    mLock.lock();
    try {
      // The existence check and setSubject run in the same lock section, so the room cannot vanish
      // between them.
      if (!mRoomMap.containsKey(rawRoomAddress)) {
        throw new UnavailableResource(rawRoomAddress);
      }
      mRoomMap.get(rawRoomAddress).setSubject(roomSubject);
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public String getRoomTopic(SpecificAddress targetRoom) {
    mLock.lock();
    try {
      Room room = mRoomMap.get(targetRoom.withoutResource().toString());
      if (room == null) {
        // Unknown rooms yield an empty topic instead of an exception.
        return "";
      }
      return room.getSubject();
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public List<SpecificAddress> getRoomOwner(SpecificAddress targetRoom) {
    mLock.lock();
    try {
      Room room = mRoomMap.get(targetRoom.withoutResource().toString());
      if (room != null) {
        // Returns Room's own owner list, not a copy, and it is read after the lock is released.
        return room.getOwnerList();
      }
    } finally {
      mLock.unlock();
    }
    return Collections.emptyList();
  }

  @Override
  public Map<SpecificAddress, String> getRooms() {
    HashMap<SpecificAddress, String> rooms = new HashMap<>();
    mLock.lock();
    try {
      for (Room room : mRoomMap.values()) {
        // For each room, the key is the address stored in Room, which for a channel is its
        // "name#space" address.
        rooms.put(room.getRoomAddress(), room.getSubject());
      }
    } finally {
      mLock.unlock();
    }
    return rooms;
  }

  @Override
  public List<SpecificAddress> getRelatedRooms(SpecificAddress address) {
    LinkedList<SpecificAddress> roomList = new LinkedList<>();

    mLock.lock();
    try {
      // First of all add all spaces the address is subscribed to
      for (Room room : mRoomMap.values()) {
        // Spaces must all be collected before the second pass, because a channel is added there
        // only if its space is already in roomList.
        if (room.mRoomType == RoomType.Space) {
          if (room.hasSubscription(address.withoutResource())) {
            roomList.add(room.getRoomAddress());
          }
        }
      }

      // Then add each room the address is subscribed to, and all the channels
      // related with the spaces already inserted in the list
      for (Room room : mRoomMap.values()) {
        // Spaces matched in the first pass are skipped here, so they are not added twice. For
        // example, if "alice@x/phone" is subscribed to space "team@chat", then channel
        // "dev#team@chat" is listed even without its own subscription.
        if (room.getRoomType() != RoomType.Space && room.hasSubscription(address)) {
          roomList.add(room.getRoomAddress());
        } else if (room.getRoomType() == RoomType.Channel) {
          if (roomList.contains(room.getRelatedSpaceAddress())) {
            roomList.add(room.getRoomAddress());
          }
        }
      }
    } finally {
      mLock.unlock();
    }

    return roomList;
  }

  @Override
  public boolean isJoinable(SpecificAddress targetRoom, SpecificAddress sender) {
    mLock.lock();
    try {
      // getRoom locks mLock again. This is allowed because the lock is reentrant and already held
      // by this thread.
      Room room = getRoom(targetRoom);
      if (room == null) {
        return false;
      }

      switch (room.getRoomType()) {
        case Channel:
          // A channel is joinable only by subscribers of its space. isSubscribed strips the
          // sender's resource.
          return isSubscribed(room.getRelatedSpaceAddress(), sender);

        case InstantMeeting:
          return true;

        case Group:
        case Space:
          return false;
      }
      // Reached only for a room type not listed in the switch.
      return false;
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public List<SpecificAddress> getUnsubscribedChannels(SpecificAddress spaceAddress, SpecificAddress memberAddress) {
    LinkedList<SpecificAddress> channelList = new LinkedList<>();
    mLock.lock();
    try {
      for (Room room : mRoomMap.values()) {
        if (room.getRoomType() == RoomType.Channel) {
          // Matches channels by the bare space address derived from their own "name#space"
          // address.
          if (room.getRelatedSpaceAddress().equals(spaceAddress.withoutResource())) {
            if (!room.hasSubscription(memberAddress)) {
              channelList.add(room.getRoomAddress());
            }
          }
        }
      }
    } finally {
      mLock.unlock();
    }

    return channelList;
  }

  @Override
  public List<SpecificAddress> getSubscribedChannels(SpecificAddress spaceAddress, SpecificAddress memberAddress) {
    LinkedList<SpecificAddress> channelList = new LinkedList<>();
    mLock.lock();
    try {
      for (Room room : mRoomMap.values()) {
        if (room.getRoomType() == RoomType.Channel) {
          if (room.getRelatedSpaceAddress().equals(spaceAddress.withoutResource())) {
            // The mirror of getUnsubscribedChannels: it keeps only the channels the member is
            // subscribed to.
            if (room.hasSubscription(memberAddress)) {
              channelList.add(room.getRoomAddress());
            }
          }
        }
      }
    } finally {
      mLock.unlock();
    }

    return channelList;
  }

  @Override
  public boolean addSubscription(SpecificAddress roomAddress, SpecificAddress userAddress) throws UnavailableResource {
    String rawRoomAddress = roomAddress.withoutResource().toString();
    mLock.lock();
    try {
      Room room = mRoomMap.get(rawRoomAddress);
      if (room == null) {
        throw new UnavailableResource(rawRoomAddress);
      }
      // Returns true only when the bare address was not already subscribed, because a HashSet add
      // returns false for duplicates.
      return room.addSubscription(userAddress);
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public void removeSubscription(SpecificAddress roomAddress, SpecificAddress memberAddress) {
    String rawRoomAddress = roomAddress.withoutResource().toString();
    mLock.lock();
    try {
      Room room = mRoomMap.get(rawRoomAddress);
      // An unknown room is ignored, unlike addSubscription, which throws.
      if (room != null) {
        room.removeSubscription(memberAddress);
      }
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public boolean isSubscribed(SpecificAddress roomAddress, SpecificAddress userAddress) {
    String rawRoomAddress = roomAddress.withoutResource().toString();
    roomAddress = roomAddress.withoutResource();
    mLock.lock();
    try {
      Room room = mRoomMap.get(rawRoomAddress);
      if (room == null) {
        return false;
      }

      // Both addresses are compared without resources, so any resource of a subscribed user
      // counts.
      return room.hasSubscription(userAddress.withoutResource());
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public boolean isResourceAddressOnline(SpecificAddress roomAddress, SpecificAddress userAddress) {
    String rawRoomAddress = roomAddress.withoutResource().toString();

    mLock.lock();
    try {
      Room room = mRoomMap.get(rawRoomAddress);
      if (room == null) {
        return false;
      }

      // Matches the full address, resource included, against the online presence map. A subscribed
      // but offline user, or a different resource of the same user, gives false.
      return room.hasMember(userAddress);
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Room does no locking of its own, so the accessor holds mLock around every call that reads or
   * changes its maps, sets or subject.
   */
  static class Room {
    private final SpecificAddress mRoomAddress;
    private final RoomType mRoomType;
    /**
     * Online members, keyed by their full address including the resource. One user can have
     * several entries, one per resource.
     */
    private final HashMap<SpecificAddress, RoomMember> mMemberPresenceMap;
    /**
     * Subscribers, stored without resource, so each user appears once.
     */
    private final HashSet<SpecificAddress> mSubscribers;
    private List<SpecificAddress> mOwnerList;
    private String mSubject;

    Room(SpecificAddress roomAddress, String subject, List<SpecificAddress> ownerList, RoomType roomType) {
      mRoomAddress = roomAddress;
      mSubject = subject;
      mRoomType = roomType;
      mMemberPresenceMap = new HashMap<>();
      mSubscribers = new HashSet<>();
      // The owner list is copied, so later changes to the caller's list do not affect the room.
      mOwnerList = new LinkedList<>(ownerList);
    }
    public List<SpecificAddress> getOwnerList() {
      return mOwnerList;
    }

    void setSubject(String roomSubject) {
      mSubject = roomSubject;
    }

    String getSubject() {
      return mSubject;
    }

    RoomType getRoomType() {
      return mRoomType;
    }

    SpecificAddress getRelatedSpaceAddress() {
      // Splits at the first '#', so a channel name must not itself contain '#'. A room with no
      // '#', such as a space or group, throws RuntimeException.
      int idx = mRoomAddress.toString().indexOf('#');
      if (idx < 0) {
        throw new RuntimeException();
      }

      return new SpecificAddress(mRoomAddress.toString().substring(idx + 1));
    }

    boolean updateStatusMember(final SpecificAddress userAddress, final Status status) {
      // Updates from non-subscribers are ignored. The check uses the bare address, so any resource
      // of a subscribed user is accepted.
      if (!mSubscribers.contains(userAddress.withoutResource())) {
        return false;
      }
      Status.StatusType statusType = status.getType();
      if (statusType == Status.StatusType.UNREACHABLE || statusType == Status.StatusType.OFFLINE) {
        // Removes only the exact resource that went offline. The user's other resources stay
        // online.
        mMemberPresenceMap.remove(userAddress);
        return false;
      } else if (statusType == Status.StatusType.UNSUBSCRIBED) {
        // Unsubscribing drops every online resource of that user and then the subscription itself.
        // The explicit iterator is needed to remove entries while looping over the key set.
        Iterator<SpecificAddress> it = mMemberPresenceMap.keySet().iterator();
        while (it.hasNext()) {
          SpecificAddress memberAddress = it.next();
          if (userAddress.withoutResource().equals(memberAddress.withoutResource())) {
            it.remove();
          }
        }
        mSubscribers.remove(userAddress.withoutResource());
        return false;
      } else {
        // Any other status adds or replaces the entry for this exact resource. Only this branch
        // returns true.
        mMemberPresenceMap.put(userAddress, new RoomMember() {
          @Override
          public Status getStatus() {
            return status;
          }

          @Override
          public SpecificAddress getOriginalAddress() {
            return userAddress;
          }

          @Override
          public SpecificAddress getRoomAddress() {
            // The member's room address carries the member's bare address as its resource, for
            // example room "r@chat" and user "alice@x/phone" give "r@chat/alice@x".
            return new SpecificAddress(mRoomAddress.toString(), userAddress.withoutResource().toString());
          }
        });
        return true;
      }
    }

    boolean isEmpty() {
      return mMemberPresenceMap.isEmpty();
    }

    List<RoomMember> onlineMembersSnapshot() {
      // Copied so callers can iterate outside the lock while the presence map keeps changing.
      return new ArrayList<>(mMemberPresenceMap.values());
    }

    Set<SpecificAddress> getAllSubscribers() {
      // Returns the live set. Callers outside the lock must copy it first, as visitEverybody does.
      return mSubscribers;
    }

    List<RoomMember> allSubscribersWithoutResource() {
      List<RoomMember> list = new ArrayList<>(mSubscribers.size());
      for (final SpecificAddress subscriberAddress : mSubscribers) {
        RoomMember bestMatch = null;
        // If several resources of a subscriber are online, the last one in HashMap iteration order
        // wins, so which one is chosen is unspecified.
        for (RoomMember roomMember : mMemberPresenceMap.values()) {
          boolean match = roomMember.getOriginalAddress().withoutResource().equals(subscriberAddress.withoutResource());
          if (match) {
            bestMatch = roomMember;
          }
        }

        if (bestMatch == null) {
          // A subscriber with no online resource is represented by an offline placeholder with its
          // subscribed address.
          bestMatch = new RoomMember() {

            @Override
            public SpecificAddress getOriginalAddress() {
              return subscriberAddress;
            }

            @Override
            public SpecificAddress getRoomAddress() {
              return new SpecificAddress(mRoomAddress.toString(), subscriberAddress.withoutResource().toString());
            }

            @Override
            public Status getStatus() {
              return FixedStatus.Offline;
            }
          };
        }
        list.add(bestMatch);
      }
      return list;
    }

    SpecificAddress toRoomAddress(SpecificAddress memberOriginalAddress) {
      return new SpecificAddress(mRoomAddress.toString(), memberOriginalAddress.withoutResource().toString());
    }

    Optional<SpecificAddress> toOriginalAddress(SpecificAddress memberRoomAddress) {
      // Reverses toRoomAddress by taking the resource part as the member's original address. This
      // Optional is always present.
      SpecificAddress originalAddress = new SpecificAddress(memberRoomAddress.resource());
      return new Optional<>(originalAddress);
    }

    SpecificAddress getRoomAddress() {
      return mRoomAddress;
    }

    boolean hasMember(SpecificAddress userAddress) {
      return mMemberPresenceMap.containsKey(userAddress);
    }

    boolean hasSubscription(SpecificAddress userAddress) {
      return mSubscribers.contains(userAddress.withoutResource());
    }

    boolean addSubscription(SpecificAddress userAddress) {
      // Subscriptions are stored without resource or session, so repeated subscriptions from
      // different resources of one user count once.
      return mSubscribers.add(userAddress.withoutResource().withoutSession().intern());
    }

    void removeSubscription(SpecificAddress memberAddress) {
      // The address is normalized the same way as in addSubscription, so a removal with any
      // resource or session matches the stored entry.
      mSubscribers.remove(memberAddress.withoutResource().withoutSession().intern());
    }
  }
}
