/*
 * Stand-in for the host mail server's ZAL layer: PhraseQuery, terms of one field that must occur
 * one after the other (Lucene's phrase query, built from the terms added so far).
 */
package org.openzal.zal.lucene.search;

import org.openzal.zal.lucene.index.Term;

import java.util.ArrayList;
import java.util.List;

public class PhraseQuery extends Query
{
  private final List<Term> mTerms = new ArrayList<Term>();

  public PhraseQuery()
  {
  }

  public void add(Term term)
  {
    mTerms.add(term);
  }

  @Override
  org.apache.lucene.search.Query toLucene()
  {
    org.apache.lucene.search.PhraseQuery.Builder builder = new org.apache.lucene.search.PhraseQuery.Builder();
    for (Term term : mTerms)
    {
      builder.add(term.toLucene());
    }
    return builder.build();
  }
}
