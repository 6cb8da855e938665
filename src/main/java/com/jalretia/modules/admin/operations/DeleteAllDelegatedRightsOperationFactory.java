/*
 * Assisted-injection factory creating a DeleteAllDelegatedRightsOperation from origin and
 * requester address.
 */
package com.jalretia.modules.admin.operations;

import com.google.inject.assistedinject.Assisted;

public interface DeleteAllDelegatedRightsOperationFactory
{
  public DeleteAllDelegatedRightsOperation create(
      @Assisted("origin") String origin,
      @Assisted("requester") String requesterAddress
  );
}
