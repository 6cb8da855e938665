/*
 * Guice assisted-inject factory: callers supply origin, requester and the delete-first flag, and
 * Guice injects the rest.
 */
package com.jalretia.modules.chat.operations;

import com.google.inject.assistedinject.Assisted;

public interface DoImportChannelsOperationFactory
{
  DoImportChannelsOperation create(
      @Assisted("origin") String origin,
      @Assisted("requester") String requester,
      @Assisted boolean destinationBeforeImport
  );
}
