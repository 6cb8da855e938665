/*
 * Holds XMPP namespace URIs as shared string constants, so the recognizer and handlers compare
 * element namespaces against one definition instead of repeating literals.
 */
package com.jalretia.modules.chat.server.xmpp;

public class JabberProtocol {
  public static final String IBB = "http://jabber.org/protocol/ibb";
  public static final String BYTESTREAMS = "http://jabber.org/protocol/bytestreams";
  public static final String SI = "http://jabber.org/protocol/si";
  public static final String FILE_TRANSFER = "http://jabber.org/protocol/si/profile/file-transfer";
  /**
   * The recognizer maps both the disco#info and disco#items namespaces to one Discovery stanza
   * type.
   */
  public static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";
  public static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
  public static final String MUC = "http://jabber.org/protocol/muc";

}
