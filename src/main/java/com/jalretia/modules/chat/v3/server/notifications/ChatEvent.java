/*
 * Immutable event routed to one user, convertible to and from a Container with encode and decode.
 * decode accepts the shape encode writes, tagged with type "event", and treats the origin and the
 * muted flag as optional. isCompatible checks a client API version against the event's inclusive
 * version range.
 */
package com.jalretia.modules.chat.v3.server.notifications;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;

import java.util.Objects;

/**
 * An event addressed to a single destination user, together with its optional origin user,
 * the range of API versions it is compatible with and whether the conversation is muted.
 */

public class ChatEvent {

  private final String mDestinationUser;
  private final Optional<String> mOriginUser;
  private final int mMinApiVersion;
  private final int mMaxApiVersion;
  private final boolean mIsMuted;
  private final Container mBody;

  public ChatEvent(final Optional<String> originUser,
                   final String destinationUser,
                   final int minApiVersion,
                   final int maxApiVersion,
                   final boolean muted,
                   final Container body) {
    mOriginUser = originUser;
    mDestinationUser = destinationUser;
    mMinApiVersion = minApiVersion;
    mMaxApiVersion = maxApiVersion;
    mIsMuted = muted;
    mBody = body;
  }

  public Optional<String> getOriginUser() {
    return mOriginUser;
  }

  public String getDestinationUser() {
    return mDestinationUser;
  }

  public boolean isSelfEvent() {
    // True only when an origin is present and equals the destination. An absent origin gives
    // false.
    return mOriginUser.map(mDestinationUser::equals).orElse(false);
  }

  public int getMinApiVersion() {
    return mMinApiVersion;
  }

  public int getMaxApiVersion() {
    return mMaxApiVersion;
  }

  public boolean isMuted() {
    return mIsMuted;
  }

  public Container getBody() {
    return mBody;
  }

  public Container encode() {
    Container container = new ContainerImpl();
    // origin_user_id is omitted entirely when there is no origin, and decode maps its absence back
    // to an empty Optional.
    mOriginUser.ifPresent(originUserId -> container.putString("origin_user_id", originUserId));
    container.putString("type", "event");
    container.putString("user_id", mDestinationUser);
    // The version bounds are ints written with putLong; decode reads them back with getInt.
    container.putLong("min_api_version", mMinApiVersion);
    container.putLong("max_api_version", mMaxApiVersion);
    container.putBoolean("is_muted", mIsMuted);
    container.putContainer("body", mBody);
    return container;
  }

  public static ChatEvent decode(Container container) {
    // A container whose type is missing or is not "event" is rejected with a RuntimeException that
    // carries no message.
    if (!"event".equals(container.getString("type"))) {
      throw new RuntimeException();
    }
    return new ChatEvent(
        Optional.ofNullable(container.optString("origin_user_id", null)),
        container.getString("user_id"),
        container.getInt("min_api_version"),
        container.getInt("max_api_version"),
        container.optBoolean("is_muted", false),
        container.getContainer("body"));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ChatEvent chatEvent = (ChatEvent) o;
    // An absent origin compares equal to an origin of "" because both map to the empty string.
    return ((mMinApiVersion == chatEvent.mMinApiVersion)
        && (mMaxApiVersion == chatEvent.mMaxApiVersion)
        && Objects.equals(mOriginUser.orElse(""), chatEvent.mOriginUser.orElse(""))
        && Objects.equals(mDestinationUser, chatEvent.mDestinationUser)
        && Objects.equals(mIsMuted, chatEvent.mIsMuted)
        && Objects.equals(mBody, chatEvent.mBody));
  }

  @Override
  public int hashCode() {
    // The origin is left out of the hash. This stays consistent with equals, since events equal
    // under equals still produce the same hash.
    return Objects.hash(mDestinationUser, mMinApiVersion, mMaxApiVersion, mIsMuted, mBody);
  }

  @Override
  public String toString() {
    return encode().toPrettyJsonString();
  }

  public boolean isCompatible(int apiVersion) {
    // Both bounds are inclusive: with min 3 and max 5, versions 3, 4 and 5 pass, and 2 and 6 do
    // not.
    return apiVersion >= mMinApiVersion && apiVersion <= mMaxApiVersion;
  }

}
