/*
 * Assisted-injection factory building an AdminMigrationOperation from origin and requester
 * address.
 */
package com.jalretia.modules.admin.operations;

import com.google.inject.assistedinject.Assisted;

public interface AdminMigrationOperationFactory
{
  public AdminMigrationOperation create(
      @Assisted("origin") String origin,
      @Assisted("requester") String requesterAddress
  );
}
