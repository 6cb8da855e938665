/* Stand-in for the host mail server's ZAL layer: Indexer. */
package org.openzal.zal.index;

public interface Indexer
{
}
