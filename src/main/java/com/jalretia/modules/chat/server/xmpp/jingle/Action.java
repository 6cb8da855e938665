/*
 * Maps the wire names of jingle actions to constants and back. fromString looks up the exact
 * hyphenated text, and toString returns that same text, so fromString(a.toString()) gives back a.
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

import java.util.HashMap;
import java.util.Map;

/**
 * The actions of a jingle call request.
 */
public enum Action
{
  CONTENT_ACCEPT("content-accept"),
  CONTENT_ADD("content-add"),
  CONTENT_MODIFY("content-modify"),
  CONTENT_REJECT("content-reject"),
  CONTENT_REMOVE("content-remove"),
  DESCRIPTION_INFO("description-info"),
  SECURITY_INFO("security-info"),
  SESSION_ACCEPT("session-accept"),
  SESSION_INFO("session-info"),
  SESSION_INITIATE("session-initiate"),
  SESSION_TERMINATE("session-terminate"),
  TRANSPORT_ACCEPT("transport-accept"),
  TRANSPORT_INFO("transport-info"),
  TRANSPORT_REJECT("transport-reject"),
  TRANSPORT_REPLACE("transport-replace");

  private static final Map<String, Action> sTextToAction = new HashMap<>();

  /**
   * Runs after every constant has been built, so each constant's text becomes a key.
   */
  static
  {
    for( Action action : values() )
    {
      sTextToAction.put(action.mText, action);
    }
  }

  private final String mText;

  Action(String text)
  {
    mText = text;
  }

  public static Action fromString(String text)
  {
    // The match is exact and case-sensitive. An unknown or null text throws
    // IllegalArgumentException instead of returning null.
    Action action = sTextToAction.get(text);
    if( action == null )
    {
      throw new IllegalArgumentException("Invalid jingle action " + text);
    }
    return action;
  }

  @Override
  public String toString()
  {
    return mText;
  }
}
