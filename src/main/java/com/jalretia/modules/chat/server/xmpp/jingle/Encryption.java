/*
 * Carries no data; toString always renders it as an empty object "{}".
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

public class Encryption {
  public Encryption(){
  }

  public String toString() {
    return "{}";
  }
}
