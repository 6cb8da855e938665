/*
 * Holds one immutable name and value pair of a jingle payload type. toString writes it as a JSON
 * object with "name" and "value" keys.
 */
package com.jalretia.modules.chat.server.xmpp.jingle;

/**
 * A name and value parameter of a payload type.
 */
public class Parameter
{
  private final String mKey;
  private final String mValue;

  public Parameter(String key, String value)
  {
    mKey = key;
    mValue = value;
  }

  public String getKey()
  {
    return mKey;
  }

  public String getValue()
  {
    return mValue;
  }

  @Override
  public String toString()
  {
    return "{\"name\":\"" + mKey + "\", \"value\":\"" + mValue + "\"}";
  }
}
