/* Stand-in for the host mail server's ZAL layer: IndexStore. */
package org.openzal.zal.lucene.index;

public class IndexStore
{
}
