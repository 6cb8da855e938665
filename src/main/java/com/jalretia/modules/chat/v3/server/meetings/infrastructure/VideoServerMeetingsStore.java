/*
 * Keeps a thread-safe, in-memory map from meeting id to the video server meeting that hosts it,
 * shared as a singleton. Entries are added and removed explicitly by callers, and the map can be
 * counted per server address.
 */
package com.jalretia.modules.chat.v3.server.meetings.infrastructure;

import com.jalretia.modules.chat.v3.server.video.VideoServerMeeting;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Singleton;

@Singleton
public class VideoServerMeetingsStore {

  private final Map<String, VideoServerMeeting> mMeetingMap;

  public VideoServerMeetingsStore() {
    mMeetingMap = new ConcurrentHashMap<>(1);
  }

  public Optional<VideoServerMeeting> getMeeting(String meetingId) {
    return Optional.ofNullable(mMeetingMap.get(meetingId));
  }

  /**
   * Groups meetings by server address and counts them. For example, three meetings on server A and
   * one on B give {A=3, B=1}; an empty store gives an empty map.
   */
  public Map<String, Long> getMeetingsServersCount() {
    return mMeetingMap.values()
        .stream()
        .collect(Collectors.groupingBy(VideoServerMeeting::getVideoServerAddress, Collectors.counting()));
  }

  public void storeMeeting(String meetingId, VideoServerMeeting videoServerMeeting) {
    // Overwrites any meeting already stored under the same id.
    mMeetingMap.put(meetingId, videoServerMeeting);
  }

  public void removeMeeting(String meetingId) {
    mMeetingMap.remove(meetingId);
  }

}
