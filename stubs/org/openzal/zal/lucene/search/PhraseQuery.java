/* Stand-in for the host mail server's ZAL layer: PhraseQuery. */
package org.openzal.zal.lucene.search;

public class PhraseQuery
{
}
