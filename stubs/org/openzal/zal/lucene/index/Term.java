/*
 * Stand-in for the host mail server's ZAL layer: Term, a field and a text (a Lucene term).
 */
package org.openzal.zal.lucene.index;

public class Term
{
  private final org.apache.lucene.index.Term mTerm;

  public Term(String field, String text)
  {
    mTerm = new org.apache.lucene.index.Term(field, text);
  }

  public org.apache.lucene.index.Term toLucene()
  {
    return mTerm;
  }
}
