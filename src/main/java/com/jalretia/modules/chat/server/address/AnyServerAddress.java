/*
 * Address standing for all chat servers at once, with no resource and the text "*".
 */
package com.jalretia.modules.chat.server.address;

/**
 * Every chat server of the installation, this one included.
 */
public class AnyServerAddress implements ChatAddress
{
  public static final AnyServerAddress sInstance = new AnyServerAddress();

  @Override
  public ChatAddress withoutResource()
  {
    return this;
  }

  @Override
  public String resource()
  {
    return "";
  }

  @Override
  public boolean equals(Object o)
  {
    // Every instance equals every other, so comparing against sInstance also works for instances
    // created elsewhere.
    return o instanceof AnyServerAddress;
  }

  @Override
  public int hashCode()
  {
    return AnyServerAddress.class.hashCode();
  }

  @Override
  public String toString()
  {
    return "*";
  }
}
