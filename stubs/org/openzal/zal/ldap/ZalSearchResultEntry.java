/*
 * Stand-in for the host mail server's ZAL layer: ZalSearchResultEntry, one directory entry a search
 * returned (an UnboundID SDK entry).
 */
package org.openzal.zal.ldap;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.util.Collection;

public class ZalSearchResultEntry
{
  private final Entry mEntry;

  ZalSearchResultEntry(Entry entry)
  {
    mEntry = entry;
  }

  Entry toUnboundId()
  {
    return mEntry;
  }

  public String getDn()
  {
    return mEntry.getDN();
  }

  public Collection<Attribute> getAttributes()
  {
    return mEntry.getAttributes();
  }
}
