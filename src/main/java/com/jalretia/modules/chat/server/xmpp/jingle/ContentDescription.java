/*
 * Describes the media of one content: four fixed strings (media, type, mux, ssrc) and six ordered
 * lists of payloads, header extensions, feedbacks, encryptions, source groups and sources. Callers
 * fill the lists through the add methods after construction, and the getters hand back the lists
 * themselves, so changes made through them show in this object. toString turns the whole tree into
 * a JSON-like "description" fragment by calling toString on each child.
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

import java.util.ArrayList;

public class ContentDescription {
  private final String mMedia;
  private final String mType;
  private final String mMux;
  private final String mSsrc;
  private final ArrayList<ContentDescriptionPayload> mPayloads;
  private final ArrayList<HeaderExtension> mHeaderExtensions;
  private final ArrayList<Feedback> mFeedbacks;
  private final ArrayList<Encryption> mEncryptions;
  private final ArrayList<SourceGroup> mSourceGroups;
  private final ArrayList<Source> mSources;


  /**
   * Every list starts empty and is never replaced, so the list getters never return null.
   */
  public ContentDescription(String media, String type, String mux, String ssrc) {
    mMedia = media;
    mType = type;
    mMux = mux;
    mSsrc = ssrc;
    mPayloads = new ArrayList<>();
    mHeaderExtensions = new ArrayList<>();
    mFeedbacks = new ArrayList<>();
    mEncryptions = new ArrayList<>();
    mSourceGroups = new ArrayList<>();
    mSources = new ArrayList<>();
  }

  public String getMedia() {
    return mMedia;
  }

  public String getType() {
    return mType;
  }

  public String getMux() {
    return mMux;
  }


  public void addPayload(ContentDescriptionPayload payload) {
    mPayloads.add(payload);
  }

  /**
   * Returns the live list, not a copy; the other list getters below behave the same way.
   */
  public ArrayList<ContentDescriptionPayload> getPayloads() {
    return mPayloads;
  }

  public void addHeaderExtension(HeaderExtension extension) {
    mHeaderExtensions.add(extension);
  }

  public ArrayList<HeaderExtension> getHeaderExtensions() {
    return mHeaderExtensions;
  }

  public void addFeedback(Feedback extension) {
    mFeedbacks.add(extension);
  }

  public ArrayList<Feedback> getFeedbacks() {
    return mFeedbacks;
  }

  public void addEncryption(Encryption extension) {
    mEncryptions.add(extension);
  }

  public ArrayList<Encryption> getEncryptions() {
    return mEncryptions;
  }

  public void addSourceGrup(SourceGroup sg) {
    mSourceGroups.add(sg);
  }

  public ArrayList<SourceGroup> getSourceGrups() {
    return mSourceGroups;
  }

  public void addSource(Source sg) {
    mSources.add(sg);
  }

  public ArrayList<Source> getSources() {
    return mSources;
  }

  public String getSsrc() {
    return mSsrc;
  }

  /**
   * Always writes the four string fields; each list key is added only when that list is non-empty,
   * in a fixed order. For example, media "audio" with one payload and nothing else gives
   * "description":{"media":"audio", ..., "ContentDescriptionPayload":[{...}]} with no other list
   * keys.
   */
  public String toString() {
    String result = "\"description\":{\"media\":\"" + mMedia + "\", \"type\":\"" + mType + "\", \"mux\":\"" + mMux + "\", \"ssrc\":\"" + mSsrc + "\"";
    if (mPayloads.size() > 0) {
      result += ", \"ContentDescriptionPayload\":" + mPayloads.toString();
    }
    if (mHeaderExtensions.size() > 0) {
      result += ", \"HeaderExtensions\":" + mHeaderExtensions.toString();
    }
    if (mFeedbacks.size() > 0) {
      result += ", \"Feedbacks\":" + mFeedbacks.toString();
    }
    if (mEncryptions.size() > 0) {
      result += ", \"Encryptions\":" + mEncryptions.toString();
    }
    if (mSourceGroups.size() > 0) {
      result += ", \"SourceGroups\":" + mSourceGroups.toString();
    }
    if (mSources.size() > 0) {
      result += ", \"Sources\":" + mSources.toString();
    }
    result += '}';
    return result;
  }

}
