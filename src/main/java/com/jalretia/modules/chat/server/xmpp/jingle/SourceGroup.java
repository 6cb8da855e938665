/*
 * Holds a semantics string and an ordered list of source strings, added one at a time through
 * addSource; ContentDescription keeps these in its source-group list.
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

import java.util.ArrayList;

public class SourceGroup {
  private final String mSemantics;
  private final ArrayList<String> mSources;

  public SourceGroup(String semantics) {
    mSemantics = semantics;
    mSources = new ArrayList<>();
  }

  public String getSemantics() {
    return mSemantics;
  }

  public void addSource(String source) {
    mSources.add(source);
  }

  public ArrayList<String> getSources() {
    return mSources;
  }

  /**
   * Sources are left out when the list is empty; otherwise they appear in ArrayList format without
   * quotes, so semantics "s" with sources "1" and "2" gives {"semantics":"s", "sources":[1, 2]}.
   */
  public String toString() {
    String result = "{\"semantics\":\"" + mSemantics + "\"";
    if (mSources.size()>0) {
      result += ", \"sources\":" + mSources.toString();
    }
    result += "}";
    return result;
  }
}
