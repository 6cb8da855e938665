/*
 * Room kinds, each pairing a TargetType with a lowercase team string; a room is resolved from a
 * numeric code or a constant name and maps back to either form.
 */
package com.jalretia.modules.chat.v3.server.events;

public enum RoomType {
  Group(TargetType.GroupChat, "group"),
  Channel(TargetType.Channel, "channel"),
  Space(TargetType.Space, "space"),
  InstantMeeting(TargetType.InstantMeeting, "instant_meeting"),
  UserRoom(TargetType.UserRoom, "user_room");

  private final TargetType mTargetType;
  private final String mTeamName;

  RoomType(TargetType pTargetType, String pTeamName) {
    this.mTargetType = pTargetType;
    this.mTeamName = pTeamName;
  }

  public TargetType toTargetType() {
    return mTargetType;
  }

  /**
   * Codes 1 to 5 don't follow declaration order (2 is Space, 3 is Channel), so ordinal() can't
   * replace this; other codes throw an unchecked exception without a message.
   */
  public static RoomType fromShort(final short pType) {
    return switch (pType) {
      case 1 -> Group;
      case 2 -> Space;
      case 3 -> Channel;
      case 4 -> InstantMeeting;
      case 5 -> UserRoom;
      default -> throw new RuntimeException();
    };
  }

  /**
   * Compares against the constant name, not the team string: "instantmeeting" finds
   * InstantMeeting, while "instant_meeting", null or unknown names fall back to Group.
   */
  public static RoomType fromName(final String pName) {
    for (final RoomType type : RoomType.values()) {
      if (type.name().equalsIgnoreCase(pName)) {
        return type;
      }
    }
    return Group;
  }

  public String toTeam() {
    return mTeamName;
  }
}
