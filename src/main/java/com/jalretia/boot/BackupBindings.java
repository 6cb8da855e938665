/*
 * Connects the backup module's switches and space threshold provider to their implementations. It
 * generates the factories for the raw restore steps, the backup volume migration, the backup file
 * cleaner, and the legacy store's content visitor and JSON error handlers. It also exposes the
 * legacy backup store provider under the CustomInstanceBinding qualifier. JalretiaExtension
 * instantiates it reflectively and adds it to the shared injector.
 */
package com.jalretia.boot;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.modules.backup.BackupFileCleaner;
import com.jalretia.modules.backup.BackupFileCleanerFactory;
import com.jalretia.modules.backup.BackupFileCleanerImpl;
import com.jalretia.modules.backup.operations.externalbackup.MigrateBackupVolumeOperationFactory;
import com.jalretia.modules.backup.operations.restore.RawRestoreAccountVisitorFactory;
import com.jalretia.modules.backup.operations.restore.RawRestoreDriveFactory;
import com.jalretia.modules.backup.operations.restore.RawRestoreOperationFactory;
import com.jalretia.modules.backup.operations.restore.RawRestoreProvisioningRestorerFactory;
import com.jalretia.modules.backup.operations.restore.RawRestoreRouterFactory;
import com.jalretia.modules.backup.operations.restore.RawRestoreVolumesRestorerFactory;
import com.jalretia.modules.backup.services.BackupModuleSwitches;
import com.jalretia.modules.backup.services.BackupModuleSwitchesImpl;
import com.jalretia.modules.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.modules.backup.v2.SpaceThresholdProvider;
import com.jalretia.modules.backup.v2.SpaceThresholdProviderImpl;
import com.jalretia.modules.backup.v2.legacybackupstore.FetchZimbraContentVisitorFactory;
import com.jalretia.modules.backup.v2.legacybackupstore.JSONExceptionHandlerFactory;
import com.jalretia.modules.backup.v2.legacybackupstore.JSONExceptionHandlerTryToFixBackupFileFactory;

/**
 * The bindings of the backup module: its interfaces to its classes, and its factories. The backup
 * store that the powerstore module's mailbox move handlers take with CustomInstanceBinding is this
 * server's own.
 */
public class BackupBindings extends AbstractModule
{
  @Override
  protected void configure()
  {
    bind(BackupModuleSwitches.class).to(BackupModuleSwitchesImpl.class);
    bind(SpaceThresholdProvider.class).to(SpaceThresholdProviderImpl.class);
    // Factory methods typed to return BackupFileCleaner build a BackupFileCleanerImpl; without the
    // implement call Guice would have no class to construct for the interface.
    install(new FactoryModuleBuilder()
      .implement(BackupFileCleaner.class, BackupFileCleanerImpl.class)
      .build(BackupFileCleanerFactory.class));
    install(new FactoryModuleBuilder().build(MigrateBackupVolumeOperationFactory.class));
    install(new FactoryModuleBuilder().build(RawRestoreAccountVisitorFactory.class));
    install(new FactoryModuleBuilder().build(RawRestoreDriveFactory.class));
    install(new FactoryModuleBuilder().build(RawRestoreOperationFactory.class));
    install(new FactoryModuleBuilder().build(RawRestoreProvisioningRestorerFactory.class));
    install(new FactoryModuleBuilder().build(RawRestoreRouterFactory.class));
    install(new FactoryModuleBuilder().build(RawRestoreVolumesRestorerFactory.class));
    install(new FactoryModuleBuilder().build(FetchZimbraContentVisitorFactory.class));
    install(new FactoryModuleBuilder().build(JSONExceptionHandlerFactory.class));
    install(new FactoryModuleBuilder().build(JSONExceptionHandlerTryToFixBackupFileFactory.class));
    // Links the qualified key to the plain LegacyBackupStoreProvider key, so an injection point
    // annotated with CustomInstanceBinding receives whatever the unqualified key yields, here the
    // class itself through just-in-time binding. Annotated keys get no just-in-time binding, so
    // without this line such injection points could not be satisfied at injector creation.
    bind(LegacyBackupStoreProvider.class).annotatedWith(CustomInstanceBinding.class).to(LegacyBackupStoreProvider.class);
  }
}
