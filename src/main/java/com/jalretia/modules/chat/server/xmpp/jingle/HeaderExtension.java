/*
 * Immutable holder of a header extension's id, senders and URI strings; toString renders them as a
 * JSON-like object under the keys "id", "senders" and "Uri".
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

public class HeaderExtension {
  private final String mId;
  private final String mSenders;
  private final String mUri;

  public HeaderExtension(String id, String senders, String uri) {
    mId = id;
    mSenders = senders;
    mUri = uri;
  }

  public String getId() {
    return mId;
  }

  public String getSenders() {
    return mSenders;
  }

  public String getUri() {
    return mUri;
  }

  public String toString() {
    return "{\"id\":\"" + mId + "\", \"senders\":\"" + mSenders + "\", \"Uri\":\"" + mUri + "\"" + '}';
  }
}
