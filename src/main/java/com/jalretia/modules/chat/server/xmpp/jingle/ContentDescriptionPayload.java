/*
 * Holds one payload type of a description: id, name, clock rate and channel count kept as strings,
 * plus lists of key/value parameters and feedback entries. getParameter looks up a parameter by
 * key, and toString renders the whole entry as a JSON-like object.
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

import java.util.ArrayList;

public class ContentDescriptionPayload {
  private final String mId;
  private final String mName;
  private final String mClockrate;
  private final String mChannels;
  private final ArrayList<Parameter> mParameters;
  private final ArrayList<Feedback> mFeedbacks;

  /**
   * The clockRate argument is stored as mClockrate; both lists start empty.
   */
  public ContentDescriptionPayload(String id, String name, String clockRate, String channels) {
    mId = id;
    mName = name;
    mClockrate = clockRate;
    mChannels = channels;
    mParameters = new ArrayList<>();
    mFeedbacks = new ArrayList<>();
  }

  public String getId() {
    return mId;
  }

  public String getName() {
    return mName;
  }

  public String getClockrate() {
    return mClockrate;
  }

  public String getChannels() {
    return mChannels;
  }

  public ArrayList<Parameter> getParameters() {
    return mParameters;
  }

  public void addFeedback(Feedback feedback) {
    mFeedbacks.add(feedback);
  }

  public ArrayList<Feedback> getFeedbacks() {
    return mFeedbacks;
  }

  public void addParameter(Parameter parameter) {
    mParameters.add(parameter);
  }

  /**
   * Walks the parameters in insertion order and returns the value of the first one whose key
   * equals the given key, so with duplicate keys the earlier one wins; returns null when nothing
   * matches or the list is empty.
   */
  public String getParameter(String key) {
    for (Parameter parameter : mParameters) {
      if(parameter.getKey().equals(key)) {
        return parameter.getValue();
      }
    }
    return null;
  }

  /**
   * The four scalar keys are always present; "parameters" and "feedback" are appended only when
   * their lists hold something.
   */
  public String toString() {
    String result = "{\"id\":\"" + mId + "\", \"name\":\"" + mName + "\", \"clockrate\":\"" + mClockrate + "\", \"channels\":\"" + mChannels + "\"";
    if(mParameters.size()>0) {
      result += ", \"parameters\":" + mParameters.toString() ;
    }
    if(mFeedbacks.size()>0) {
      result += ", \"feedback\":" + mFeedbacks.toString();
    }
    result += "}";
    return result;
  }
}
