/* Stand-in for the host mail server's ZAL layer: TokenStream. */
package org.openzal.zal.lucene.analysis;

public class TokenStream
{
}
