/* Stand-in for the host mail server's ZAL layer: BooleanClause. */
package org.openzal.zal.lucene.search;

public class BooleanClause
{
}
