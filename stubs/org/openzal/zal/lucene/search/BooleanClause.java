/*
 * Stand-in for the host mail server's ZAL layer: BooleanClause, how a clause of a BooleanQuery
 * must occur (Lucene's occur kinds).
 */
package org.openzal.zal.lucene.search;

public class BooleanClause
{
  public enum Occur
  {
    MUST(org.apache.lucene.search.BooleanClause.Occur.MUST),
    SHOULD(org.apache.lucene.search.BooleanClause.Occur.SHOULD);

    private final org.apache.lucene.search.BooleanClause.Occur mOccur;

    Occur(org.apache.lucene.search.BooleanClause.Occur occur)
    {
      mOccur = occur;
    }

    org.apache.lucene.search.BooleanClause.Occur toLucene()
    {
      return mOccur;
    }
  }
}
