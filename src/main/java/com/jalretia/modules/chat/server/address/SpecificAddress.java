package com.jalretia.modules.chat.server.address;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One address, "node@domain/resource" as in XMPP: the node and the resource may be missing, so a
 * server is named by its host name alone. The resource is everything after the first '/', so a
 * room member is addressed as "room@domain/user@domain".
 */
public class SpecificAddress implements ChatAddress, Comparable<SpecificAddress>
{
  private static final ConcurrentHashMap<SpecificAddress, SpecificAddress> sInterned = new ConcurrentHashMap<>();
  private static final char sSESSION_SEPARATOR = ':';

  private final String mBare;
  private final String mResource;

  public SpecificAddress(String address)
  {
    String value = address.trim();
    int slash = value.indexOf('/');
    if( slash >= 0 )
    {
      mBare = value.substring(0, slash).toLowerCase();
      mResource = value.substring(slash + 1);
    }
    else
    {
      mBare = value.toLowerCase();
      mResource = "";
    }
  }

  public SpecificAddress(String address, String resource)
  {
    this(new SpecificAddress(address).mBare, resource, true);
  }

  private SpecificAddress(String bare, String resource, boolean ignored)
  {
    mBare = bare;
    mResource = resource;
  }

  @Override
  public SpecificAddress withoutResource()
  {
    return mResource.isEmpty() ? this : new SpecificAddress(mBare, "", true);
  }

  /**
   * A SOAP client registers its session as "resource:session"; the session part is dropped.
   */
  public SpecificAddress withoutSession()
  {
    int separator = mResource.lastIndexOf(sSESSION_SEPARATOR);
    return separator < 0 || mResource.contains("@") ? this : new SpecificAddress(mBare, mResource.substring(0, separator), true);
  }

  @Override
  public String resource()
  {
    return mResource;
  }

  /**
   * The whole address, resource included.
   */
  public String resourceAddress()
  {
    return toString();
  }

  /**
   * The part after '@', or "" for an address without one, such as a server.
   */
  public String getDomain()
  {
    int at = mBare.indexOf('@');
    return at < 0 ? "" : mBare.substring(at + 1);
  }

  /**
   * The one instance kept for this address, so that many references share it.
   */
  public SpecificAddress intern()
  {
    SpecificAddress interned = sInterned.putIfAbsent(this, this);
    return interned == null ? this : interned;
  }

  @Override
  public String toString()
  {
    return mResource.isEmpty() ? mBare : mBare + "/" + mResource;
  }

  @Override
  public boolean equals(Object o)
  {
    if( this == o ) return true;
    if( o == null || getClass() != o.getClass() ) return false;
    SpecificAddress that = (SpecificAddress) o;
    return mBare.equals(that.mBare) && mResource.equals(that.mResource);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mBare, mResource);
  }

  @Override
  public int compareTo(SpecificAddress o)
  {
    return toString().compareTo(o.toString());
  }
}
