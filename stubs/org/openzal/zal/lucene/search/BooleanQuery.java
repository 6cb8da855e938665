/* Stand-in for the host mail server's ZAL layer: BooleanQuery. */
package org.openzal.zal.lucene.search;

public class BooleanQuery
{
}
