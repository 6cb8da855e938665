/*
 * Holds one content entry of a Jingle session: fixed creator, name and senders strings plus a
 * description and transport that can be replaced, and renders them as a JSON-like fragment.
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

public class Content {
  private final String mCreator;
  private final String mName;
  private final String mSenders;
  private ContentDescription mDescription;
  private ContentTransport mTransport;

  /**
   * Starts with an empty description (four empty strings) and an empty transport, so the getters
   * return objects before any setter is called.
   */
  public Content(String creator, String name, String senders) {
    mCreator = creator;
    mName = name;
    mSenders = senders;
    mDescription = new ContentDescription("", "", "", "");
    mTransport = new ContentTransport();
  }

  public void setDescription(ContentDescription description) {
    mDescription = description;
  }

  public ContentDescription getDescription() {
    return mDescription;
  }

  public void setTransport(ContentTransport transport) {
    mTransport = transport;
  }

  public ContentTransport getTransport() {
    return mTransport;
  }

  public String getCreator() {
    return mCreator;
  }

  public String getName() {
    return mName;
  }

  public String getSenders() {
    return mSenders;
  }


  /**
   * Joins its own fields with the description and transport fragments, which each write their own
   * "description" or "transport" key.
   */
  public String toString() {
    return "{\"creator\":\"" + mCreator + "\", \"name\":\"" + mName + "\", \"senders\":\"" + mSenders + "\", " + mDescription + ", " + mTransport + '}';
  }
}
