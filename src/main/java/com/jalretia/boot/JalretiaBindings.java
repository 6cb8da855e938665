/*
 * Serves as the base binding module, which JalretiaExtension always installs first and which takes
 * the host's ZalExtensionController through its constructor; a provider method hands that
 * controller back to any class that injects it. configure links core-library interfaces to their
 * implementations and generates the configuration object and link server factories. The provider
 * methods create the ZAL-layer provisioning and mailbox manager, the blocking file system and the
 * account counter, and expose the current clock and host version.
 */
package com.jalretia.boot;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.jalretia.lib.BCryptProvider;
import com.jalretia.lib.BCryptProviderImpl;
import com.jalretia.lib.ZELinkPresharedKeyProvider;
import com.jalretia.lib.ZELinkPresharedKeyProviderImpl;
import com.jalretia.lib.ZELinkServerFactory;
import com.jalretia.lib.license.LicenseFactory;
import com.jalretia.lib.license.LicenseFactoryImp;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.LicenseManagerImp;
import com.jalretia.lib.license.licenses.network.GlobalAccountCountNetwork;
import com.jalretia.lib.operations.OperationActivityHandler;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.operations.OperationManagerImpl;
import com.jalretia.lib.operations.OperationManagerInternalAccessor;
import com.jalretia.lib.provisioning.AccountConfigFactory;
import com.jalretia.lib.provisioning.ConfigObjectAccessor;
import com.jalretia.lib.provisioning.ConfigObjectAccessorImpl;
import com.jalretia.lib.provisioning.CosConfigFactory;
import com.jalretia.lib.provisioning.DelegatedConfigFactory;
import com.jalretia.lib.provisioning.DistributionListConfigFactory;
import com.jalretia.lib.provisioning.DomainConfigFactory;
import com.jalretia.lib.provisioning.GlobalConfigFactory;
import com.jalretia.lib.provisioning.ServerConfigFactory;
import com.jalretia.lib.provisioning.SystemConfigFactory;
import com.jalretia.lib.s3.S3CacheableStoreBuilderFactory;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.utils.GlobalAccountCount;
import com.jalretia.utils.GlobalAccountCountSuite;
import com.jalretia.utils.PackageVendor;
import com.tordara.jalretia.lib.vfs.blockingfs.BlockingFS;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.extension.ZalExtensionController;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * The bindings of the core library (com.jalretia.lib): each interface its classes receive to the
 * library's own class, the factories built by assisted injection, and the host's objects, which
 * the host hands in (the extension controller) or which its ZAL layer creates.
 */
public class JalretiaBindings extends AbstractModule
{
  private final ZalExtensionController mZalExtensionController;

  public JalretiaBindings(ZalExtensionController zalExtensionController)
  {
    mZalExtensionController = zalExtensionController;
  }

  @Override
  protected void configure()
  {
    // Scoping the implementation key makes the three interface bindings below, which all link to
    // it, share one OperationManagerImpl. A singleton scope on each interface binding instead
    // would yield a separate object per interface.
    bind(OperationManagerImpl.class).in(Singleton.class);
    bind(OperationManager.class).to(OperationManagerImpl.class);
    bind(OperationActivityHandler.class).to(OperationManagerImpl.class);
    bind(OperationManagerInternalAccessor.class).to(OperationManagerImpl.class);
    bind(LicenseManager.class).to(LicenseManagerImp.class);
    bind(LicenseFactory.class).to(LicenseFactoryImp.class);
    bind(ConfigObjectAccessor.class).to(ConfigObjectAccessorImpl.class);
    bind(BCryptProvider.class).to(BCryptProviderImpl.class);
    bind(ZELinkPresharedKeyProvider.class).to(ZELinkPresharedKeyProviderImpl.class);
    // toInstance hands out the static PackageVendor.sInstance, the object that
    // provideGlobalAccountCount and the drive module's cluster-service provider query for the
    // edition.
    bind(PackageVendor.class).toInstance(PackageVendor.sInstance);

    install(new FactoryModuleBuilder().build(ZELinkServerFactory.class));
    install(new FactoryModuleBuilder().build(AccountConfigFactory.class));
    install(new FactoryModuleBuilder().build(CosConfigFactory.class));
    install(new FactoryModuleBuilder().build(DelegatedConfigFactory.class));
    install(new FactoryModuleBuilder().build(DistributionListConfigFactory.class));
    install(new FactoryModuleBuilder().build(DomainConfigFactory.class));
    install(new FactoryModuleBuilder().build(GlobalConfigFactory.class));
    install(new FactoryModuleBuilder().build(ServerConfigFactory.class));
    install(new FactoryModuleBuilder().build(SystemConfigFactory.class));
    install(new FactoryModuleBuilder().build(S3CacheableStoreBuilderFactory.class));
  }

  /**
   * The network edition counts accounts through the host's licence manager, the others in the
   * directory.
   */
  @Provides
  @Singleton
  GlobalAccountCount provideGlobalAccountCount(
    PackageVendor packageVendor,
    com.google.inject.Provider<GlobalAccountCountSuite> suite)
  {
    // Because of the singleton scope, the edition is checked once, on first injection.
    // GlobalAccountCountNetwork is created with new, so Guice injects nothing into it, while the
    // suite counter comes fully injected from its provider.
    if (packageVendor.isNetworkEdition())
    {
      return new GlobalAccountCountNetwork();
    }
    return suite.get();
  }

  /**
   * This server's own file system, from its root.
   */
  @Provides
  @Singleton
  ZxVFS provideZxVFS()
  {
    // Created with new under singleton scope, so the whole injector shares one BlockingFS rooted
    // at the absolute path /, and Guice performs no injection on it.
    return new BlockingFS(new AbsolutePath("/"));
  }

  @Provides
  @Singleton
  Provisioning provideProvisioning()
  {
    // One ProvisioningImp here, and one MailboxManagerImp below, each built directly on first use
    // and reused for the injector's lifetime.
    return new ProvisioningImp();
  }

  @Provides
  @Singleton
  MailboxManager provideMailboxManager()
  {
    return new MailboxManagerImp();
  }

  @Provides
  Clock provideClock()
  {
    // Unscoped, so the method runs on each injection and reads the static ActualClock.sInstance,
    // giving every receiver the object held in that field.
    return ActualClock.sInstance;
  }

  @Provides
  ZimbraVersion provideZimbraVersion()
  {
    return ZimbraVersion.current;
  }

  @Provides
  ZalExtensionController provideZalExtensionController()
  {
    // Returns the controller passed to the constructor, so every class that injects
    // ZalExtensionController gets the host's object rather than one Guice builds.
    return mZalExtensionController;
  }
}
