package com.jalretia.modules.chat.server.xmpp.parsers;

/**
 * The stanzas a request of the legacy client may come in.
 */
public class IQSetOpenParser
{
  public enum Stanza
  {
    iq,
    message
  }
}
