/*
 * Creates a CacheableStoreBuilderImpl for one store descriptor, the assisted argument of that
 * class's constructor.
 */
package com.jalretia.modules.powerstore;

public interface CacheableStoreBuilderFactory {
  CacheableStoreBuilderImpl create(StoreDescriptor store);
}
