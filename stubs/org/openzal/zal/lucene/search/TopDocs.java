/*
 * Stand-in for the host mail server's ZAL layer: TopDocs, the best hits of a search, best first.
 */
package org.openzal.zal.lucene.search;

import java.util.List;

public class TopDocs
{
  private final List<ScoreDoc> mScoreDocs;

  TopDocs(List<ScoreDoc> scoreDocs)
  {
    mScoreDocs = scoreDocs;
  }

  public List<ScoreDoc> getScoreDocs()
  {
    return mScoreDocs;
  }
}
