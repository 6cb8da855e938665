/*
 * Immutable value holding an attendee's id and displayed name, both set once in the constructor
 * and read through getters.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Containerable;

public class VideoServerAttendee implements Containerable {

  public VideoServerAttendee(String id, String displayedName) {
    mId = id;
    mDisplayedName = displayedName;
  }

  private final String mId;
  private final String mDisplayedName;

  public String getId() {
    return mId;
  }

  public String getDisplayedName() {
    return mDisplayedName;
  }

}
