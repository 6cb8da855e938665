/* Stand-in for the host mail server's ZAL layer: ScoreDoc. */
package org.openzal.zal.lucene.search;

public class ScoreDoc
{
}
