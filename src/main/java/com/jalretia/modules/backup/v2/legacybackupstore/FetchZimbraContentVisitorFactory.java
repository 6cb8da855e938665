/*
 * Guice assisted-injection factory: the accessor passed to create fills the visitor's @Assisted
 * constructor parameter.
 */
package com.jalretia.modules.backup.v2.legacybackupstore;

import com.jalretia.modules.backup.v2.BackupStoreAccessor;

public interface FetchZimbraContentVisitorFactory
{
  FetchZimbraContentVisitor create(
    BackupStoreAccessor backupStoreAccessor
  );
}
