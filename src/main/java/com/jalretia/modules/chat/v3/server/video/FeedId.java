/*
 * Identifies a media feed by a team session id and a webcam or screen type. Its text form is
 * teamSessionId/type, which toString produces and fromString parses. Equality and hashing use both
 * parts, so ids work as map or set keys.
 */
package com.jalretia.modules.chat.v3.server.video;

import java.util.Objects;

public class FeedId {
  private final String mTeamSessionId;
  private final Type mType;


  public String getTeamSessionId() {
    return mTeamSessionId;
  }

  public String getType() {
    switch (mType){
      case screen: return "screen";
      case webcam: return "webcam";
      default: throw new RuntimeException("unknown feed type: "+mType.name());
    }
  }

  public enum Type {
    webcam,
    screen;
  }

  public FeedId(String teamSessionId, Type type) {
    this.mTeamSessionId = teamSessionId;
    this.mType = type;
  }

  /**
   * Needs exactly one slash, so "abc/webcam" gives ("abc", webcam), while "abc" or "a/b/webcam"
   * throw. The type part must match an enum name exactly, so "Webcam" makes valueOf throw.
   */
  public static FeedId fromString(String track) {
    final String[] pieces = track.split("/");

    if (pieces.length != 2) {
      throw new RuntimeException("Invalid track: "+track);
    }
    
    return new FeedId(pieces[0], Type.valueOf(pieces[1]));
  }

  @Override
  public String toString() {
    return mTeamSessionId + "/"+getType();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    FeedId feedId = (FeedId) o;
    return mTeamSessionId.equals(feedId.mTeamSessionId) && mType == feedId.mType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(mTeamSessionId, mType);
  }
}
