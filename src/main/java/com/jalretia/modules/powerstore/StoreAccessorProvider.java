/*
 * Looks up store accessors by volume id or name, plus the primary store and an optional secondary
 * store.
 */
package com.jalretia.modules.powerstore;

import java.util.Optional;

public interface StoreAccessorProvider
{
  StoreAccessor get(String volumeId);

  StoreAccessor getByName(String name);

  StoreAccessor getPrimaryStore();

  Optional<StoreAccessor> getSecondaryStore();
}
