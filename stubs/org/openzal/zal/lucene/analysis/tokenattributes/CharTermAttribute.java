/*
 * Stand-in for the host mail server's ZAL layer: CharTermAttribute, the text of the current token of a TokenStream
 * (its toString()).
 */
package org.openzal.zal.lucene.analysis.tokenattributes;

public interface CharTermAttribute
{
}
