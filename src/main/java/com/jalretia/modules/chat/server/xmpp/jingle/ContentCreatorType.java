/*
 * Enum of the two content-creator roles, each carrying the wire text returned by toString, with a
 * static map for reverse lookup.
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

import java.util.HashMap;
import java.util.Map;

public enum ContentCreatorType {
  INITIATOR("initiator"),
  RESPONDER("responder");
  private final String mText;
  private static final Map<String, ContentCreatorType> mStringToType = new HashMap<>();
  static {
    for (ContentCreatorType type : values()) {
      mStringToType.put(type.toString(), type);
    }
  }

  ContentCreatorType(String text) {
    mText = text;
  }

  public static ContentCreatorType fromString(String typeString) {
    ContentCreatorType type = mStringToType.get(typeString);
    if (type == null) {
      throw new RuntimeException("Invalid Reason Type");
    }
    return type;
  }

  public String toString() {
    return mText;
  }
}
