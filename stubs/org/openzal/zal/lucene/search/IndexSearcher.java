/* Stand-in for the host mail server's ZAL layer: IndexSearcher. */
package org.openzal.zal.lucene.search;

public class IndexSearcher
{
}
