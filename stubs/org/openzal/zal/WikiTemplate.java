/*
 * Stand-in for the host mail server's ZAL layer: WikiTemplate, the text of a wiki page of an
 * account's folder, rendered for a reader. The stand-in host knows no wiki macros, so a page
 * renders as its own text.
 */
package org.openzal.zal;

public class WikiTemplate
{
  private final String mTemplate;
  private final String mAccountId;
  private final String mFolderId;
  private final String mName;

  public WikiTemplate(String template, String accountId, String folderId, String name)
  {
    mTemplate = template;
    mAccountId = accountId;
    mFolderId = folderId;
    mName = name;
  }

  public String getAccountId()
  {
    return mAccountId;
  }

  public String getFolderId()
  {
    return mFolderId;
  }

  public String getName()
  {
    return mName;
  }

  public String toString(Context context)
  {
    return mTemplate;
  }

  public static class Context
  {
    private final WikiPage.WikiContext mWikiContext;
    private final Item mItem;
    private final WikiTemplate mTemplate;

    public Context(WikiPage.WikiContext wikiContext, Item item, WikiTemplate template)
    {
      mWikiContext = wikiContext;
      mItem = item;
      mTemplate = template;
    }

    public Item getItem()
    {
      return mItem;
    }
  }
}
