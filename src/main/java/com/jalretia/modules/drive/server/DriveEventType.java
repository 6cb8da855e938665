/*
 * Lists the kinds of node events that observers receive. Names are matched case-insensitively by
 * fromString, and toString lowercases them, so both directions stay compatible.
 */
package com.jalretia.modules.drive.server;

public enum DriveEventType {
  Unknown,
  NewContent,
  Update,
  Mark_For_Deletion,
  Delete,
  Delete_Info,
  Share,
  Preview_Ready,
  Error,
  Missing_preview,
  View,
  Index_Ready,
  Info,
  Feedback;

  public static DriveEventType fromString(String eventType) {
    for (DriveEventType type : values()) {
      // equalsIgnoreCase returns false for null, so a null or unrecognised string falls through to
      // Unknown.
      if (type.name().equalsIgnoreCase(eventType)) {
        return type;
      }
    }
    return Unknown;
  }
  @Override
  public String toString() {
    return this.name().toLowerCase();
  }
}
