/*
 * Stand-in for the host mail server's ZAL layer: BlobBuilder, a writer of new blob content that an
 * extension may provide.
 */
package org.openzal.zal;

public interface BlobBuilder
{
}
