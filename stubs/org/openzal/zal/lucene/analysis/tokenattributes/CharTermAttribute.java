/* Stand-in for the host mail server's ZAL layer: CharTermAttribute. */
package org.openzal.zal.lucene.analysis.tokenattributes;

public interface CharTermAttribute
{
}
