/*
 * Classifies a raw XMPP stanza string, extending a base recognizer with extra iq kinds and custom
 * top-level elements. recognizeStanza first asks the injected StanzaRecognizerImpl. Only if that
 * fails or yields Unknown or UnknownIq does it rescan the XML itself with a
 * RewindableXmlStreamReader, looking for an iq element or one of four custom elements. recognize
 * narrows the richer ZxStanzaType back to the base StanzaType for callers that only know that
 * enum.
 */
package com.jalretia.modules.chat.server.xmpp;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

@Singleton
public class ZxStanzaRecognizer implements StanzaRecognizer {

  private final StanzaRecognizerImpl mStanzaRecognizer;

  @Inject
  public ZxStanzaRecognizer(StanzaRecognizerImpl stanzaRecognizer) {
    mStanzaRecognizer = stanzaRecognizer;
  }

  /**
   * Each constant carries the base StanzaType it mirrors, or null when the type exists only here.
   * fromOpenStanzaType never returns a null-backed constant.
   */
  enum  ZxStanzaType{
    Presence(StanzaType.Presence),
    Message(StanzaType.Message),
    MessageAck(StanzaType.MessageAck),
    StatusProbe(StanzaType.StatusProbe),
    LastActivity(StanzaType.LastActivity),
    ProxyAuth(StanzaType.ProxyAuth),
    Unknown(StanzaType.Unknown),
    Ping(StanzaType.Ping),
    SASLAuth(StanzaType.SASLAuth),
    Stream(StanzaType.Stream),
    StartTLS(StanzaType.StartTLS),
    Session(StanzaType.Session),
    Bind(StanzaType.Bind),
    IQRoster(StanzaType.IQRoster),
    Discovery(StanzaType.Discovery),
    Privacy(StanzaType.Privacy),
    IQAuth(StanzaType.IQAuth),
    Query(StanzaType.Query),
    MessageHistory(StanzaType.MessageHistory),
    MessageHistoryLast(StanzaType.MessageHistoryLast),
    LastMessageInfo(StanzaType.LastMessageInfo),

    Jingle(null),
    UnknownIq(StanzaType.UnknownIq),
    ResultIq(null),
    ErrorIq(null),
    RoasterDelimeter(null),
    RequestMucOffer(null),
    SoapSendFile(null),
    CreateRoom(null),
    FriendCapabilities(null),
    SharedFile(null),
    DestroyRoom(null),
    ;

    private final StanzaType mOpenStanzaType;

    private ZxStanzaType(StanzaType openStanzaType) {
      mOpenStanzaType = openStanzaType;
    }


    /**
     * False for the null-backed constants; recognize and the handler factory use it to tell base
     * types from local ones.
     */
    public boolean isOpenStanzaType()
    {
      return mOpenStanzaType != null;
    }

    public StanzaType toOpenStanzaType() {
      return mOpenStanzaType;
    }

    public static ZxStanzaType fromOpenStanzaType(StanzaType stanzaType)
    {
      switch (stanzaType){

        case Presence: return Presence;
        case Message: return Message;
        case MessageAck: return MessageAck;
        case StatusProbe: return StatusProbe;
        case LastActivity: return LastActivity;
        case ProxyAuth: return ProxyAuth;
        case Ping: return Ping;
        case SASLAuth: return SASLAuth;
        case Stream: return Stream;
        case StartTLS: return StartTLS;
        case Session: return Session;
        case Bind: return Bind;
        case IQRoster: return IQRoster;
        case Discovery: return Discovery;
        case Privacy: return Privacy;
        case IQAuth: return IQAuth;
        case Query: return Query;
        case MessageHistory: return MessageHistory;
        case MessageHistoryLast: return MessageHistoryLast;
        case LastMessageInfo: return LastMessageInfo;

        case UnknownIq: return UnknownIq;
      }
      // Reached for any base value without a case, including Unknown itself. A null argument
      // instead makes the switch throw NullPointerException, which recognizeStanza catches.
      return Unknown;
    }

  }


  public ZxStanzaType recognizeStanza(String xml) throws XMLStreamException {

    ZxStanzaType stanzaType = ZxStanzaType.Unknown;

    // Any exception from the delegate, or from mapping its result, is swallowed and leaves
    // Unknown, so the local scan below still runs.
    try{
      stanzaType = ZxStanzaType.fromOpenStanzaType(mStanzaRecognizer.recognize(xml));
    }catch(Exception e){}

    // Here stanzaType is never null-backed, because fromOpenStanzaType returns only mirrored
    // constants, so toOpenStanzaType cannot yield null. A definite base result such as Message
    // returns at once.
    if (!ZxStanzaType.Unknown.equals(stanzaType) &&
        !stanzaType.toOpenStanzaType().equals(StanzaType.UnknownIq)) {
      return stanzaType;
    }

    // Scans start elements in document order and stops at the first one named iq, create-room,
    // friend-capabilities, shared-file or destroy-room. If none appears, the delegate's Unknown or
    // UnknownIq is returned. For example, an iq with type error yields ErrorIq even when the
    // delegate said UnknownIq.
    RewindableXmlStreamReader sr = new RewindableXmlStreamReader(xml);

    while (sr.hasNext()) {
      sr.next();
      if (sr.getEventType() != XMLStreamConstants.START_ELEMENT) continue;

      if (sr.getLocalName().equals("iq")) {
        stanzaType = getTypeIQ(sr); break;
      } else if(sr.getLocalName().equals("create-room")) {
        stanzaType= ZxStanzaType.CreateRoom; break;
      } else if(sr.getLocalName().equals("friend-capabilities")) {
        stanzaType= ZxStanzaType.FriendCapabilities; break;
      } else if(sr.getLocalName().equals("shared-file")) {
        stanzaType= ZxStanzaType.SharedFile; break;
      } else if(sr.getLocalName().equals("destroy-room")) {
        stanzaType= ZxStanzaType.DestroyRoom; break;
      }
    }

    return stanzaType;
  }

  /**
   * Expects the reader on the iq start element. It reads the unprefixed type attribute and probes
   * children through the base recognizer's isContained.
   */
  private ZxStanzaType getTypeIQ(RewindableXmlStreamReader sr) throws  XMLStreamException{

    // Checked first, so an error iq carrying a jingle or query child is still ErrorIq.
    if("error".equals(sr.getAttributeValue("", "type"))){
      return ZxStanzaType.ErrorIq;
    }

    String attributeType = sr.getAttributeValue("", "type");

    // Jingle requires type set and the roster delimiter requires type get, while disco#info and
    // disco#items queries both map to Discovery for any type.
    if ("set".equals(attributeType) && mStanzaRecognizer.isContained("jingle", "xmlns", "urn:xmpp:jingle:1", 1, sr))
    {
      return ZxStanzaType.Jingle;
    }else if ("get".equals(attributeType) && mStanzaRecognizer.isContained("roster", "xmlns", "roster:delimiter", 1, sr))
    {
      return ZxStanzaType.RoasterDelimeter;
    } else if(mStanzaRecognizer.isContained("query", "xmlns", JabberProtocol.DISCO_INFO, 1, sr))
    {
      return ZxStanzaType.Discovery;
    } else if (mStanzaRecognizer.isContained("query", "xmlns", JabberProtocol.DISCO_ITEMS, 1, sr))
    {
      return ZxStanzaType.Discovery;
    }

    // An iq that matches none of the probes keeps the generic UnknownIq.
    return ZxStanzaType.UnknownIq;

  }

  /**
   * Local-only results, such as Jingle or CreateRoom, collapse to StanzaType.Unknown because they
   * have no base equivalent.
   */
  @Override
  public StanzaType recognize(String xml) throws XMLStreamException {
    final ZxStanzaType zxStanzaType = recognizeStanza(xml);
    if (zxStanzaType.isOpenStanzaType()) {
      return zxStanzaType.toOpenStanzaType();
    }
    return StanzaType.Unknown;
  }
}
