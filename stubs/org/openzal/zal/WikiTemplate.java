/*
 * Stand-in for the host mail server's ZAL layer: WikiTemplate, the text of a wiki page of an
 * account's folder, rendered for a reader. The stand-in host knows no wiki macros, so a page
 * renders as its own text.
 */
package org.openzal.zal;

public class WikiTemplate
{
  private final String mTemplate;

  public WikiTemplate(String template, String accountId, String folderId, String name)
  {
    mTemplate = template;
  }

  public String toString(Context context)
  {
    return mTemplate;
  }

  public static class Context
  {
    public Context(WikiPage.WikiContext wikiContext, Item item, WikiTemplate template)
    {
    }
  }
}
