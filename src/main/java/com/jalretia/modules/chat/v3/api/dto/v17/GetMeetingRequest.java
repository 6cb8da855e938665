/*
 * Holds the id of a single meeting, stored as given without checks.
 */
package com.jalretia.modules.chat.v3.api.dto.v17;

import com.jalretia.lib.Containerable;

/**
 * The meeting asked for.
 */
public class GetMeetingRequest implements Containerable {

  private final String mId;

  public GetMeetingRequest(
      final String id
  ) {
    mId = id;
  }

  public String getId() {
    return mId;
  }
}
