/*
 * Guice assisted-injection factory: callers pass the store accessor, origin and requester address,
 * and the injector supplies the operation's remaining dependencies.
 */
package com.jalretia.modules.powerstore.operations;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.modules.powerstore.StoreAccessor;

public interface RemoveS3OrphanedMailboxesOperationFactory {
  RemoveS3OrphanedMailboxesOperation create(@Assisted  StoreAccessor storeAccessor,
                                            @Assisted("origin") String origin,
                                            @Assisted("requesterAddress") String requesterAddress);
}
