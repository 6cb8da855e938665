/* Stand-in for the host mail server's ZAL layer: TopDocs. */
package org.openzal.zal.lucene.search;

public class TopDocs
{
}
