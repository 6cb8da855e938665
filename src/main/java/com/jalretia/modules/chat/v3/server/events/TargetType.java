package com.jalretia.modules.chat.v3.server.events;

/**
 * Kind of destination a message or a conversation setting refers to. The short code is what the
 * TARGET_TYPE columns hold; 0 is the one-to-one chat, which is also what a NULL column reads as.
 */
public enum TargetType {
  Chat((short) 0),
  GroupChat((short) 1),
  Channel((short) 2),
  Space((short) 3),
  InstantMeeting((short) 4),
  UserRoom((short) 5);

  private final short mCode;

  TargetType(final short pCode) {
    this.mCode = pCode;
  }

  public static short toShort(final TargetType pTargetType) {
    return pTargetType.mCode;
  }

  /**
   * Throws IllegalArgumentException for a code no constant carries.
   */
  public static TargetType fromShort(final short pCode) {
    for (final TargetType type : TargetType.values()) {
      if (type.mCode == pCode) {
        return type;
      }
    }
    throw new IllegalArgumentException("Unknown target type " + pCode);
  }

  /**
   * Matches the constant name ignoring case, so both "GroupChat" and the XMPP message type
   * "groupchat" give GroupChat. Any other text, such as a missing or "normal" XMPP type, falls back
   * to Chat.
   */
  public static TargetType fromString(final String pName) {
    for (final TargetType type : TargetType.values()) {
      if (type.name().equalsIgnoreCase(pName)) {
        return type;
      }
    }
    return Chat;
  }
}
