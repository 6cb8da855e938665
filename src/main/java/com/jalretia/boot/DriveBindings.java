/*
 * Binds the drive ACL manager and switches, generates the drive module's assisted factories, and
 * republishes the accessor and store providers under the CustomInstanceBinding qualifier. It
 * chooses the DriveClusterService implementation at injection time from the package vendor.
 * PackageVendor comes from JalretiaBindings, which binds it to PackageVendor.sInstance and which
 * JalretiaExtension always installs alongside this module.
 */
package com.jalretia.boot;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.accessor.DriveDeleteNodeVisitorFactory;
import com.jalretia.modules.drive.index.DriveIndexAccessorFactory;
import com.jalretia.modules.drive.operations.DriveDeleteBriefcaseOperationFactory;
import com.jalretia.modules.drive.operations.DriveImportOperationFactory;
import com.jalretia.modules.drive.search.DriveSearchQueryFactory;
import com.jalretia.modules.drive.server.DriveAclManager;
import com.jalretia.modules.drive.server.DriveAclManagerImpl;
import com.jalretia.modules.drive.services.DriveClusterService;
import com.jalretia.modules.drive.services.DriveClusterServiceImpl;
import com.jalretia.modules.drive.services.DriveClusterServiceX;
import com.jalretia.modules.drive.services.DriveModuleSwitches;
import com.jalretia.modules.drive.services.DriveModuleSwitchesImpl;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.drive.utils.export.DriveZipOutputBuilderFactory;
import com.jalretia.utils.PackageVendor;

/**
 * The bindings of the drive module: its interfaces to its classes, and its factories. The
 * providers that other classes take with CustomInstanceBinding are this server's own.
 */
public class DriveBindings extends AbstractModule
{
  @Override
  protected void configure()
  {
    bind(DriveAclManager.class).to(DriveAclManagerImpl.class);
    bind(DriveModuleSwitches.class).to(DriveModuleSwitchesImpl.class);
    install(new FactoryModuleBuilder().build(DriveDeleteNodeVisitorFactory.class));
    install(new FactoryModuleBuilder().build(DriveIndexAccessorFactory.class));
    install(new FactoryModuleBuilder().build(DriveDeleteBriefcaseOperationFactory.class));
    install(new FactoryModuleBuilder().build(DriveImportOperationFactory.class));
    install(new FactoryModuleBuilder().build(DriveSearchQueryFactory.class));
    install(new FactoryModuleBuilder().build(DriveZipOutputBuilderFactory.class));
    // Annotated keys get no just-in-time binding; this links CustomInstanceBinding
    // DriveAccessorProvider to the plain key, which Guice resolves by constructing
    // DriveAccessorProvider itself, and the store provider on the next line works the same way.
    bind(DriveAccessorProvider.class).annotatedWith(CustomInstanceBinding.class).to(DriveAccessorProvider.class);
    bind(DriveStoreProvider.class).annotatedWith(CustomInstanceBinding.class).to(DriveStoreProvider.class);
  }

  /**
   * The X edition keeps the shares in the ACL table, the others in the cluster store.
   */
  @Provides
  DriveClusterService provideDriveClusterService(
    PackageVendor packageVendor,
    Provider<DriveClusterServiceImpl> clusterStore,
    Provider<DriveClusterServiceX> aclTable)
  {
    // The providers defer construction, so only the implementation selected here is built. The
    // method has no scope, so it runs on every injection of DriveClusterService and asks the
    // chosen provider again each time.
    if (packageVendor.isZimbraX())
    {
      return aclTable.get();
    }
    // Any vendor for which isZimbraX returns false falls through to the cluster-store
    // implementation.
    return clusterStore.get();
  }
}
