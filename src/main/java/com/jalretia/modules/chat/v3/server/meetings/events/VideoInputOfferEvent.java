/*
 * Carries an offer addressed to one target session in a meeting. It holds the meeting id, the
 * target session id, a session description and a map from track keys to feed ids. All four fields
 * are final, are set once in the constructor and take part in equals and hashCode. encode tags the
 * result with the type meeting_video_input_offer, nests the description's own encoding, and adds
 * one child container per track map entry.
 */
package com.jalretia.modules.chat.v3.server.meetings.events;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.chat.v3.api.dto.v8.RtcSessionDescription;
import com.jalretia.modules.chat.v3.server.video.FeedId;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class VideoInputOfferEvent implements ContainerEncoder {

  private final String mMeetingId;
  private final String mTargetSessionId;
  private final RtcSessionDescription mRtcSessionDescription;
  private final Map<String, FeedId> mTrackMap;

  public VideoInputOfferEvent(
      String meetingId,
      String targetSessionId,
      RtcSessionDescription rtcSessionDescription,
      Map<String, FeedId> trackMap
  ) {
    mMeetingId = meetingId;
    mTargetSessionId = targetSessionId;
    mRtcSessionDescription = rtcSessionDescription;
    // Copies the entries so later changes to the caller's map do not show up here; a null trackMap
    // makes the HashMap constructor throw NullPointerException.
    mTrackMap = new HashMap<>(trackMap);
  }

  public String getMeetingId() {
    return mMeetingId;
  }

  public RtcSessionDescription getRtcSessionDescription() {
    return mRtcSessionDescription;
  }

  public Map<String, FeedId> getTrackMap() {
    return mTrackMap;
  }

  public String getTargetSessionId() {
    return mTargetSessionId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    VideoInputOfferEvent that = (VideoInputOfferEvent) o;
    // The track maps compare by their entries, so two events whose maps hold the same key and feed
    // pairs are equal whatever order the pairs were added in.
    return Objects.equals(mMeetingId, that.mMeetingId) &&
        Objects.equals(mTargetSessionId, that.mTargetSessionId) &&
        Objects.equals(mRtcSessionDescription, that.mRtcSessionDescription) &&
        Objects.equals(mTrackMap, that.mTrackMap);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mMeetingId, mTargetSessionId, mRtcSessionDescription, mTrackMap);
  }

  @Override
  public Container encode() {
    // The track map is built first. Each map key becomes a child key holding session_id and type
    // from its FeedId, so an entry under key a produces track_map.a.session_id and
    // track_map.a.type.
    final Container trackMapContainer = new ContainerImpl();
    getTrackMap().forEach(
        (mid, feedId) -> {
          final Container feed = new ContainerImpl();
          feed.putString("session_id", feedId.getTeamSessionId());
          feed.putString("type", feedId.getType());
          trackMapContainer.putContainer(mid, feed);
        }
    );
    final Container encoded = new ContainerImpl();
    encoded.putString("type", "meeting_video_input_offer");
    encoded.putString("meeting_id", getMeetingId());
    encoded.putString("target_session_id", getTargetSessionId());
    // encode is called on the description itself, so a null description throws
    // NullPointerException here.
    encoded.putContainer("rtc_session_description", getRtcSessionDescription().encode());
    encoded.putContainer("track_map", trackMapContainer);
    return encoded;
  }
}
