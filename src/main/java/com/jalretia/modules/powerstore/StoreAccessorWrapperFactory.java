package com.jalretia.modules.powerstore;

/**
 * Assisted-inject factory: wraps an accessor as a host store.
 */
public interface StoreAccessorWrapperFactory
{
  StoreAccessorWrapper create(StoreAccessor storeAccessor);
}
