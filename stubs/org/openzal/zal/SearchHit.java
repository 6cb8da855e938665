/*
 * Stand-in for the host mail server's ZAL layer: SearchHit, one item a search found.
 */
package org.openzal.zal;

public class SearchHit
{
  private final Item mItem;

  SearchHit(Item item)
  {
    mItem = item;
  }

  public int getItemId()
  {
    return mItem.getId();
  }

  /*
   * The item found; empty where the hit has none.
   */
  public java.util.Optional<Item> getMailItem()
  {
    return java.util.Optional.ofNullable(mItem);
  }
}
