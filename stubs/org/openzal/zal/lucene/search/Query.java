/*
 * Stand-in for the host mail server's ZAL layer: Query, a text index query, handed on to Lucene.
 */
package org.openzal.zal.lucene.search;

public abstract class Query
{
  abstract org.apache.lucene.search.Query toLucene();
}
