/*
 * Holds the transport of one content: password, ufrag and type strings, the ICE candidate list,
 * and lists of fingerprints and Sctp entries. Each of the three constructors ends in the
 * four-argument one, which sets the scalars and candidates; fingerprints and Sctp entries always
 * start empty.
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

import com.jalretia.modules.chat.server.rtc.IceCandidate;

import java.util.ArrayList;

public class ContentTransport {
  private final String mPwd;
  private final String mUfrag;
  private final String mType;
  private final ArrayList<IceCandidate> mCandidates;
  private final ArrayList<Fingerprint> mFingerprints;
  private final ArrayList<Sctp> mScpts;

  /**
   * The candidate list passed in is kept as is, so later addCandidate calls also add to the
   * caller's list.
   */
  public ContentTransport(String pwd, String ufrag, String type, ArrayList<IceCandidate> candidates) {
    mPwd = pwd;
    mUfrag = ufrag;
    mType = type;
    mCandidates = candidates;
    mFingerprints = new ArrayList<>();
    mScpts = new ArrayList<>();
  }

  /**
   * All strings are empty and the candidate list is fresh; Content uses this as its default
   * transport.
   */
  public ContentTransport() {
    this("", "", "", new ArrayList<IceCandidate>());
  }

  public ContentTransport(String pwd, String ufrag, String type) {
    this(pwd, ufrag, type, new ArrayList<IceCandidate>());
  }

  public void addCandidate(IceCandidate candidate) {
    mCandidates.add(candidate);
  }

  public void addSctp(Sctp scpt) {
    mScpts.add(scpt);
  }

  public String getPwd() {
    return mPwd;
  }

  public String getUfrag() {
    return mUfrag;
  }

  public String getType() {
    return mType;
  }

  public ArrayList<IceCandidate> getCandidates() {
    return mCandidates;
  }

  public void addFingerprint(Fingerprint fingerprint) {
    mFingerprints.add(fingerprint);
  }

  public ArrayList<Fingerprint> getFingerprints() {
    return mFingerprints;
  }

  public ArrayList<Sctp> getScpts() {
    return mScpts;
  }

  /**
   * The candidate, fingerprint and Sctp lists are always written, even when empty; an empty
   * transport gives "transport":{"pwd":"", "ufrag":"", "type":"", "candidates":{[]},
   * "fingerprints":[], "scpts":[]}.
   */
  public String toString() {
    return "\"transport\":{\"pwd\":\"" + mPwd + "\", \"ufrag\":\"" + mUfrag + "\", \"type\":\"" + mType + "\", \"candidates\":" + "{" + mCandidates.toString() + "}, \"fingerprints\":" + mFingerprints
      .toString() + ", \"scpts\":" + mScpts + '}';
  }
}
