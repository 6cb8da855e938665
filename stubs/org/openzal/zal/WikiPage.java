/*
 * Stand-in for the host mail server's ZAL layer: WikiPage, with the context (who reads) that a
 * wiki page is rendered in.
 */
package org.openzal.zal;

public class WikiPage
{
  public static class WikiContext
  {
    public WikiContext(OperationContext operationContext)
    {
    }
  }
}
