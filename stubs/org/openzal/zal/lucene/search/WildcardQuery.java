/*
 * Stand-in for the host mail server's ZAL layer: WildcardQuery, a term with * and ? wildcards
 * (Lucene's wildcard query).
 */
package org.openzal.zal.lucene.search;

import org.openzal.zal.lucene.index.Term;

public class WildcardQuery extends Query
{
  private final org.apache.lucene.search.WildcardQuery mQuery;

  public WildcardQuery(Term term)
  {
    mQuery = new org.apache.lucene.search.WildcardQuery(term.toLucene());
  }

  @Override
  org.apache.lucene.search.Query toLucene()
  {
    return mQuery;
  }
}
