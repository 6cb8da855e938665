/*
 * Enum of session termination reasons, each holding its wire text and a human-readable string that
 * starts out equal to that text. fromString maps wire text back to a constant through a map built
 * at class load.
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

import java.util.HashMap;
import java.util.Map;

public enum Reason {
  ALTERNATIVE_SESSION("alternative-session"),
  BUSY("busy"),
  CANCEL("cancel"),
  CONNECTIVITY_ERROR("connectivity-error"),
  DECLINE("decline"),
  EXPIRED("expired"),
  FAILED_APPLICATION("failed-application"),
  FAILED_TRANSPORT("failed-transport"),
  GENERAL_ERROR("general-error"),
  GONE("gone"),
  INCOMPATIBLE_PARAMETERS("incompatible-parameters"),
  MEDIA_ERROR("media-error"),
  SECURITY_ERROR("security-error"),
  SUCCESS("success"),
  TIMEOUT("timeout"),
  UNSUPPORTED_APPLICATIONS("unsupported-applications"),
  UNSUPPORTED_TRANSPORTS("unsupported-transports");
  private final String mText;
  /**
   * Not final: setHumanReadableReason replaces it. Each constant exists only once, so the new text
   * is seen everywhere that constant is used until it is set again.
   */
  private String mReadable;
  private static final Map<String, Reason> mStringToType = new HashMap<>();
  static {
    for (Reason type : values()) {
      mStringToType.put(type.toString(), type);
    }
  }

  Reason(String text) {
    mText = text;
    mReadable = text;
  }

  public void setHumanReadableReason(String reason) {
    mReadable = reason;
  }

  public String getHumanReadableReason() {
    return mReadable;
  }

  /**
   * Needs an exact, case-sensitive match on the wire text, so "busy" gives BUSY; unknown text or
   * null throws RuntimeException.
   */
  public static Reason fromString(String typeString) {
    Reason type = mStringToType.get(typeString);
    if (type == null) {
      throw new RuntimeException("Invalid Reason Type");
    }
    return type;
  }

  public String toString() {
    return mText;
  }
}
