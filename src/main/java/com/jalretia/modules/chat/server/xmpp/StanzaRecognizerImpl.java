/*
 * Classifies a stanza by reading it with a RewindableXmlStreamReader. recognize stops at the first
 * start element and decides by its local name alone; for message and iq stanzas it also looks one
 * level down with isContained. isContained marks the reader's place, scans forward and resets to
 * the mark before returning, so each of the successive checks in recognizeIq starts again from the
 * root element. The checks run in a fixed order and the first match wins.
 */
package com.jalretia.modules.chat.server.xmpp;

import com.google.inject.Singleton;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/**
 * Recognizes the stanzas of the XMPP core and of the extensions the chat speaks.
 */
@Singleton
public class StanzaRecognizerImpl implements StanzaRecognizer
{
  private static final String sPING       = "urn:xmpp:ping";
  private static final String sRECEIPTS   = "urn:xmpp:receipts";
  private static final String sROSTER     = "jabber:iq:roster";
  private static final String sPRIVACY    = "jabber:iq:privacy";
  private static final String sAUTH       = "jabber:iq:auth";
  private static final String sLAST       = "jabber:iq:last";
  private static final String sBIND       = "urn:ietf:params:xml:ns:xmpp-bind";
  private static final String sSESSION    = "urn:ietf:params:xml:ns:xmpp-session";
  private static final String sARCHIVE    = "urn:xmpp:mam:2";

  @Override
  public StanzaType recognize(String xml) throws XMLStreamException
  {
    RewindableXmlStreamReader sr = new RewindableXmlStreamReader(xml);
    while( sr.hasNext() )
    {
      sr.next();
      if( sr.getEventType() != XMLStreamConstants.START_ELEMENT )
      {
        continue;
      }
      // Only the first start element is ever examined, because every case returns. A stream
      // header's element has the local name stream whatever its prefix.
      switch( sr.getLocalName() )
      {
        case "stream":
          return StanzaType.Stream;
        case "starttls":
          return StanzaType.StartTLS;
        case "auth":
          return StanzaType.SASLAuth;
        case "presence":
          // Only type probe makes a probe; a presence with no type, or any other type, is a plain
          // presence.
          return "probe".equals(sr.getAttributeValue("", "type")) ? StanzaType.StatusProbe : StanzaType.Presence;
        case "message":
          // A message with a received child in the receipts namespace directly under it is a
          // receipt, not a message to deliver.
          return isContained("received", "xmlns", sRECEIPTS, 1, sr) ? StanzaType.MessageAck : StanzaType.Message;
        case "iq":
          return recognizeIq(sr);
        default:
          return StanzaType.Unknown;
      }
    }
    return StanzaType.Unknown;
  }

  private StanzaType recognizeIq(RewindableXmlStreamReader sr) throws XMLStreamException
  {
    // Example: for an iq holding a ping element in the urn:xmpp:ping namespace, the reader sits on
    // iq, isContained steps to ping at level 1, matches its namespace and returns true, and the
    // answer is Ping.
    if( isContained("ping", "xmlns", sPING, 1, sr) ) return StanzaType.Ping;
    if( isContained("bind", "xmlns", sBIND, 1, sr) ) return StanzaType.Bind;
    if( isContained("session", "xmlns", sSESSION, 1, sr) ) return StanzaType.Session;
    if( isContained("query", "xmlns", sROSTER, 1, sr) ) return StanzaType.IQRoster;
    if( isContained("query", "xmlns", sPRIVACY, 1, sr) ) return StanzaType.Privacy;
    if( isContained("query", "xmlns", sAUTH, 1, sr) ) return StanzaType.IQAuth;
    if( isContained("query", "xmlns", sLAST, 1, sr) ) return StanzaType.LastActivity;
    if( isContained("query", "xmlns", JabberProtocol.DISCO_INFO, 1, sr)
      || isContained("query", "xmlns", JabberProtocol.DISCO_ITEMS, 1, sr) ) return StanzaType.Discovery;
    if( isContained("query", "xmlns", sARCHIVE, 1, sr) ) return StanzaType.MessageHistory;
    // An iq whose direct children match none of the namespaces above is UnknownIq.
    return StanzaType.UnknownIq;
  }

  /**
   * Whether, within the given depth below the element the reader is on, an element of that name
   * has the attribute with that value. The reader is left where it was.
   */
  public boolean isContained(String element, String attribute, String value, int depth, RewindableXmlStreamReader sr)
    throws XMLStreamException
  {
    sr.mark();
    try
    {
      // level counts open elements below the starting one: a direct child is level 1 and a
      // grandchild is level 2.
      int level = 0;
      while( sr.hasNext() )
      {
        int event = sr.next();
        if( event == XMLStreamConstants.START_ELEMENT )
        {
          level++;
          // Elements deeper than depth are walked but never matched. For xmlns, the element's
          // namespace URI is compared, because the parser reports a namespace declaration as a
          // namespace rather than as an attribute.
          if( level <= depth && element.equals(sr.getLocalName())
            && value.equals("xmlns".equals(attribute) ? sr.getNamespaceURI() : sr.getAttributeValue("", attribute)) )
          {
            return true;
          }
        }
        else if( event == XMLStreamConstants.END_ELEMENT )
        {
          // An end tag at level 0 closes the starting element itself, so the search stops without
          // looking at that element's following siblings.
          if( level == 0 )
          {
            return false;
          }
          level--;
        }
      }
      return false;
    }
    finally
    {
      // reset rewinds to the start and replays next calls up to the mark. This leaves the reader
      // on the element it started from, whether the result was true, false or an exception.
      sr.reset();
    }
  }
}
