/*
 * Stand-in for the host mail server's ZAL layer: CacheableStoreBuilder, what an extension registers
 * with StoreManager to serve the blobs of a volume: it makes the volume's store.
 */
package org.openzal.zal;

public interface CacheableStoreBuilder
{
  Store make(String volumeId);
}
