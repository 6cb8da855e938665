/*
 * Stand-in for the host mail server's ZAL layer: SearchFolder, a saved search.
 */
package org.openzal.zal;

public class SearchFolder extends Folder
{
  SearchFolder(Mailbox mailbox, UnderlyingData data)
  {
    super(mailbox, data);
  }

  public String getQuery()
  {
    return mData.mMeta.get(META_QUERY, "");
  }

  public String getReturnTypes()
  {
    return mData.mMeta.get(META_TYPES, "");
  }

  public String getSortField()
  {
    return mData.mMeta.get(META_SORT, "");
  }
}
