/*
 * Stand-in for the host mail server's ZAL layer: ScoreDoc, one hit of a search: its score and the
 * stored fields the search loaded.
 */
package org.openzal.zal.lucene.search;

import org.openzal.zal.lucene.document.Document;

public class ScoreDoc
{
  private final float mScore;
  private final Document mDocument;

  ScoreDoc(float score, Document document)
  {
    mScore = score;
    mDocument = document;
  }

  public float getScore()
  {
    return mScore;
  }

  public Document getDocument()
  {
    return mDocument;
  }
}
