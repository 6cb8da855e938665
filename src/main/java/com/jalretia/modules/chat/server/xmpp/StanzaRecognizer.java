package com.jalretia.modules.chat.server.xmpp;

import javax.xml.stream.XMLStreamException;

/**
 * Tells what a stanza is from its root element and first children.
 */
public interface StanzaRecognizer
{
  enum StanzaType
  {
    Presence,
    Message,
    MessageAck,
    StatusProbe,
    LastActivity,
    ProxyAuth,
    Unknown,
    Ping,
    SASLAuth,
    Stream,
    StartTLS,
    Session,
    Bind,
    IQRoster,
    Discovery,
    Privacy,
    IQAuth,
    Query,
    MessageHistory,
    MessageHistoryLast,
    LastMessageInfo,
    UnknownIq
  }

  StanzaType recognize(String xml) throws XMLStreamException;
}
