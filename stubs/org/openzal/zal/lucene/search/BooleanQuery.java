/*
 * Stand-in for the host mail server's ZAL layer: BooleanQuery, clauses joined by how each must
 * occur, built with its Builder (Lucene's boolean query).
 */
package org.openzal.zal.lucene.search;

public class BooleanQuery extends Query
{
  private final org.apache.lucene.search.BooleanQuery mQuery;

  private BooleanQuery(org.apache.lucene.search.BooleanQuery query)
  {
    mQuery = query;
  }

  @Override
  org.apache.lucene.search.Query toLucene()
  {
    return mQuery;
  }

  public static class Builder
  {
    private final org.apache.lucene.search.BooleanQuery.Builder mBuilder = new org.apache.lucene.search.BooleanQuery.Builder();

    public Builder add(Query query, BooleanClause.Occur occur)
    {
      mBuilder.add(query.toLucene(), occur.toLucene());
      return this;
    }

    public BooleanQuery build()
    {
      return new BooleanQuery(mBuilder.build());
    }
  }
}
