/*
 * Stand-in for the host mail server's ZAL layer: TokenStream, the tokens an Analyzer makes of a text (Lucene's
 * token stream).
 */
package org.openzal.zal.lucene.analysis;

import org.openzal.zal.lucene.analysis.tokenattributes.CharTermAttribute;

import java.io.Closeable;
import java.io.IOException;

/**
 * Wraps a Lucene token stream and forwards each call; addCharTermAttribute exposes the current
 * token's text only through toString.
 */
public class TokenStream implements Closeable
{
  private final org.apache.lucene.analysis.TokenStream mStream;

  TokenStream(org.apache.lucene.analysis.TokenStream stream)
  {
    mStream = stream;
  }

  public CharTermAttribute addCharTermAttribute()
  {
    final org.apache.lucene.analysis.tokenattributes.CharTermAttribute attribute =
      mStream.addAttribute(org.apache.lucene.analysis.tokenattributes.CharTermAttribute.class);
    return new CharTermAttribute()
    {
      @Override
      public String toString()
      {
        return attribute.toString();
      }
    };
  }

  public void reset() throws IOException
  {
    mStream.reset();
  }

  public boolean incrementToken() throws IOException
  {
    return mStream.incrementToken();
  }

  public void end() throws IOException
  {
    mStream.end();
  }

  @Override
  public void close() throws IOException
  {
    mStream.close();
  }
}
