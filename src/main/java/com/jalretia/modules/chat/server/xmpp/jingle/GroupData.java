/*
 * Pairs a semantics string with a list of content names; the list passed in is kept, not copied.
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

import java.util.ArrayList;

public class GroupData {
  private final String mSemantics;
  private final ArrayList<String> mContents;

  public GroupData(String semantics, ArrayList<String> contents) {
    mSemantics = semantics;
    mContents = contents;
  }

  public String getSemantics() {
    return mSemantics;
  }

  public ArrayList<String> getContents() {
    return mContents;
  }

  /**
   * The list part uses ArrayList's own format, so the names appear unquoted: contents a and b
   * render as "contents":[a, b].
   */
  public String toString() {
    return "{\"semantics\":\"" + mSemantics + '"' + ", \"contents\":" + mContents.toString() + '}';
  }
}
