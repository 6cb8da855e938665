/* Stand-in for the host mail server's ZAL layer: Term. */
package org.openzal.zal.lucene.index;

public class Term
{
}
