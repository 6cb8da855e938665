/* Stand-in for the host mail server's ZAL layer: BlobBuilder. */
package org.openzal.zal;

public interface BlobBuilder
{
}
