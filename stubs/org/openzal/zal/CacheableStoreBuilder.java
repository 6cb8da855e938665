/* Stand-in for the host mail server's ZAL layer: CacheableStoreBuilder. */
package org.openzal.zal;

public interface CacheableStoreBuilder
{
}
