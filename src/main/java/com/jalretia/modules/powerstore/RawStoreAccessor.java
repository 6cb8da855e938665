/*
 * Declares one query: whether the store is centralized.
 */
package com.jalretia.modules.powerstore;

public interface RawStoreAccessor
{
  boolean isCentralizedStore();
}
