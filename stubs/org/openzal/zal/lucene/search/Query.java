/* Stand-in for the host mail server's ZAL layer: Query. */
package org.openzal.zal.lucene.search;

public class Query
{
}
