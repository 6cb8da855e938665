/*
 * Immutable holder of a fingerprint's hash, value and setup strings; toString renders them as a
 * JSON-like object with those three keys in that order.
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

public class Fingerprint {
  private final String mHash;
  private final String mValue;
  private final String mSetup;

  public Fingerprint(String hash, String value, String setup) {
    mHash = hash;
    mValue = value;
    mSetup = setup;
  }

  public String getHash() {
    return mHash;
  }

  public String getValue() {
    return mValue;
  }

  public String getSetup() {
    return mSetup;
  }

  public String toString() {
    return "{\"hash\":\"" + mHash + "\", \"value\":\"" + mValue + "\", \"setup\":\"" + mSetup + "\"" + '}';
  }
}
