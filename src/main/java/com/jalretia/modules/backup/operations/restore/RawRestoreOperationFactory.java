/*
 * Guice assisted factory for RawRestoreOperation. Each argument carries the same @Assisted name as
 * its constructor parameter, and that name is how Guice tells the three boolean flags apart.
 */
package com.jalretia.modules.backup.operations.restore;

import com.google.inject.assistedinject.Assisted;

import java.util.Set;

public interface RawRestoreOperationFactory
{
  RawRestoreOperation create(
                              @Assisted( "path" ) String path,
                              @Assisted( "skipProvisioning" ) boolean skipProvisioning,
                              @Assisted( "deleteWhenConflict" ) boolean deleteWhenConflict,
                              @Assisted( "skipVolumes" ) boolean skipVolumes,
                              @Assisted( "domains" ) Set<String> domains,
                              @Assisted( "threads" ) int threads
  );
}
