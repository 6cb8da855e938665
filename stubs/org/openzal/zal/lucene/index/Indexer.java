/* Stand-in for the host mail server's ZAL layer: Indexer. */
package org.openzal.zal.lucene.index;

public class Indexer
{
}
