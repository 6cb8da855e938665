/*
 * Stand-in for the host mail server's ZAL layer: Analyzer, the text analyzer of a mailbox index; it hands on to
 * Lucene's StandardAnalyzer.
 */
package org.openzal.zal.lucene.analysis;

import org.apache.lucene.analysis.standard.StandardAnalyzer;

import java.io.Reader;

public class Analyzer
{
  private final org.apache.lucene.analysis.Analyzer mAnalyzer;

  public Analyzer()
  {
    mAnalyzer = new StandardAnalyzer();
  }

  public TokenStream tokenStream(String field, Reader reader)
  {
    return new TokenStream(mAnalyzer.tokenStream(field, reader));
  }
}
