/* Stand-in for the host mail server's ZAL layer: WildcardQuery. */
package org.openzal.zal.lucene.search;

public class WildcardQuery
{
}
