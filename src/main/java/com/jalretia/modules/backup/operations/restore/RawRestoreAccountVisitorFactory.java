/*
 * Guice assisted factory for RawRestoreAccountVisitor. The two boolean flags are told apart only
 * by their @Assisted names, which must match the constructor's, while the store accessor and
 * exception receiver are matched by type.
 */
package com.jalretia.modules.backup.operations.restore;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.modules.backup.v2.BackupStoreAccessor;

public interface RawRestoreAccountVisitorFactory
{
  RawRestoreAccountVisitor create(
                                  BackupStoreAccessor backupStoreAccessor,
                                  RawRestoreExceptionReceiver rawRestoreExceptionReceiver,
                                  @Assisted("skipProvisioning") boolean skipProvisioning,
                                  @Assisted("deleteWhenConflict") boolean deleteWhenConflict
  );
}
