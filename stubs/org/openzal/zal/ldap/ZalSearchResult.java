/*
 * Stand-in for the host mail server's ZAL layer: ZalSearchResult, the entries a directory search
 * returned.
 */
package org.openzal.zal.ldap;

import java.util.ArrayList;
import java.util.List;

public class ZalSearchResult
{
  private final List<ZalSearchResultEntry> mEntries;

  ZalSearchResult(com.unboundid.ldap.sdk.SearchResult result)
  {
    mEntries = new ArrayList<ZalSearchResultEntry>();
    for (com.unboundid.ldap.sdk.SearchResultEntry entry : result.getSearchEntries())
    {
      mEntries.add(new ZalSearchResultEntry(entry));
    }
  }

  public List<ZalSearchResultEntry> getSearchEntries()
  {
    return mEntries;
  }
}
