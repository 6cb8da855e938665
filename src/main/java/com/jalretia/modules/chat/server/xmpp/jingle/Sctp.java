/*
 * Immutable holder of three strings (number, protocol and streams) that ContentTransport collects
 * through addSctp; toString renders each of them quoted in a JSON-like object.
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

public class Sctp {
  private final String mNumber;
  private final String mProtocol;
  private final String mStreams;

  public Sctp(String number, String protocol, String streams) {
    mNumber = number;
    mProtocol = protocol;
    mStreams = streams;
  }

  public String getNumber() {
    return mNumber;
  }

  public String getProtocol() {
    return mProtocol;
  }

  public String getStreams() {
    return mStreams;
  }

  public String toString() {
    return "{\"number\":\"" + mNumber + "\", \"protocol\":\"" + mProtocol + "\", \"streams\":\"" + mStreams + "\"" + '}';
  }
}
