/*
 * Runs one drive upload end to end against an in-memory HSQLDB drive database. A Guice injector is
 * wired by hand with implementations and assisted-inject factories. DbUpdaterService then builds
 * the drive schema, a trial licence is loaded, and a fresh domain and account are provisioned. The
 * upload handler gets a context naming a file written to a JUnit temporary directory. The node id
 * it returns is then checked through the drive accessor, first by listing the owner's root folder
 * and then by reading the node's content back. The database handler is stopped as the last step of
 * the test.
 */
package com.jalretia.modules.drive.papi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.boot.ModuleProvider;
import com.jalretia.lib.BCryptProvider;
import com.jalretia.lib.BCryptProviderImpl;
import com.jalretia.lib.Container;
import com.jalretia.lib.Module;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZELinkPresharedKeyProvider;
import com.jalretia.lib.ZELinkPresharedKeyProviderImpl;
import com.jalretia.lib.license.LicenseFactory;
import com.jalretia.lib.license.LicenseFactoryImp;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.LicenseManagerImp;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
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
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.niofs.NioFS;
import com.jalretia.modules.chat.server.db.DriveDbHandler;
import com.jalretia.modules.chat.server.db.DriveHsqlDbHandler;
import com.jalretia.modules.config.ConfigListenerManager;
import com.jalretia.modules.config.ConfigListenerManagerStandard;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.config.papi.ConfigProviderImpl;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.accessor.DriveDeleteNodeVisitorFactory;
import com.jalretia.modules.drive.index.DriveIndexAccessorFactory;
import com.jalretia.modules.drive.server.DriveAclManager;
import com.jalretia.modules.drive.server.DriveAclManagerImpl;
import com.jalretia.modules.drive.services.DbUpdaterService;
import com.jalretia.modules.drive.services.DriveClusterService;
import com.jalretia.modules.drive.services.DriveClusterServiceImpl;
import com.jalretia.modules.drive.utils.export.DriveZipOutputBuilderFactory;
import com.jalretia.modules.powerstore.CacheableStoreBuilderFactory;
import com.jalretia.modules.powerstore.LocalStoreCache;
import com.jalretia.modules.powerstore.LocalStoreCacheImpl;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.StoreAccessorProviderImpl;
import com.jalretia.modules.powerstore.StoreAccessorWrapperFactory;
import com.jalretia.utils.FSProvider;
import com.jalretia.utils.GlobalAccountCount;
import com.jalretia.utils.GlobalAccountCountSuite;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

/**
 * A file uploaded through the upload handler, listed in its folder and read back.
 */
class DriveUploadTest
{
  /**
   * JUnit fills this with a new temporary directory for the test; the uploaded file is written
   * here and handed to the handler by its path.
   */
  @TempDir
  File mDir;

  @Test
  void anUploadedFileIsListedAndReadBack() throws Exception
  {
    // A random database name gives each run its own in-memory HSQLDB database, so nothing is
    // shared with other tests in the same JVM. It is started here, before the injector is built,
    // because DbUpdaterService runs its scripts on it later.
    DriveHsqlDbHandler dbHandler = new DriveHsqlDbHandler("jdbc:hsqldb:mem:" + UUID.randomUUID(), "SA", "");
    dbHandler.start();
    // Each binding names the implementation Guice builds when drive, licence, provisioning or
    // store code asks for an interface. Classes that are neither bound here nor bindable just in
    // time would make the injector fail when they are requested.
    Injector injector = Guice.createInjector(new AbstractModule()
    {
      @Override
      protected void configure()
      {
        bind(Provisioning.class).to(ProvisioningImp.class);
        bind(MailboxManager.class).to(MailboxManagerImp.class);
        bind(Clock.class).to(ActualClock.class);
        bind(ConfigObjectAccessor.class).to(ConfigObjectAccessorImpl.class);
        bind(ConfigListenerManager.class).to(ConfigListenerManagerStandard.class);
        bind(ConfigProvider.class).to(ConfigProviderImpl.class);
        // The one started handler is bound both as DriveDbHandler and as DriveHsqlDbHandler, so
        // code asking for either type works on the same database.
        bind(DriveDbHandler.class).toInstance(dbHandler);
        bind(DriveHsqlDbHandler.class).toInstance(dbHandler);
        bind(DriveAclManager.class).to(DriveAclManagerImpl.class);
        bind(DriveClusterService.class).to(DriveClusterServiceImpl.class);
        bind(LicenseManager.class).to(LicenseManagerImp.class);
        bind(LicenseFactory.class).to(LicenseFactoryImp.class);
        bind(GlobalAccountCount.class).to(GlobalAccountCountSuite.class);
        // Partial: the licence tells no module of its change, as no module is started here.
        bind(ModuleProvider.class).toInstance(new ModuleProvider(null)
        {
          @Override
          public synchronized List<Module> getModules()
          {
            return List.of();
          }
        });
        bind(BCryptProvider.class).to(BCryptProviderImpl.class);
        bind(ZELinkPresharedKeyProvider.class).to(ZELinkPresharedKeyProviderImpl.class);
        bind(ZxVFS.class).toInstance(new NioFS(new AbsolutePath("/")));
        // Injection points annotated with CustomInstanceBinding get an FSProvider that Guice
        // builds just in time from the plain class.
        bind(FSProvider.class).annotatedWith(CustomInstanceBinding.class).to(FSProvider.class);
        bind(LocalStoreCache.class).to(LocalStoreCacheImpl.class);
        bind(StoreAccessorProvider.class).to(StoreAccessorProviderImpl.class);
        // FactoryModuleBuilder generates an implementation of each factory interface. The objects
        // it builds take some constructor arguments from the injector and the rest from the caller
        // of the factory method.
        install(new FactoryModuleBuilder().build(CacheableStoreBuilderFactory.class));
        install(new FactoryModuleBuilder().build(StoreAccessorWrapperFactory.class));
        bind(DriveAccessorProvider.class).annotatedWith(CustomInstanceBinding.class).to(DriveAccessorProvider.class);
        install(new FactoryModuleBuilder().build(DriveDeleteNodeVisitorFactory.class));
        install(new FactoryModuleBuilder().build(DriveIndexAccessorFactory.class));
        install(new FactoryModuleBuilder().build(DriveZipOutputBuilderFactory.class));
        // The provisioning config factories all need the same assisted-inject treatment. Adding a
        // factory class to this list is enough to make it injectable.
        for (Class<?> factory : List.of(ServerConfigFactory.class, GlobalConfigFactory.class, DomainConfigFactory.class,
          DistributionListConfigFactory.class, DelegatedConfigFactory.class, CosConfigFactory.class,
          AccountConfigFactory.class, SystemConfigFactory.class))
        {
          install(new FactoryModuleBuilder().build(factory));
        }
      }
    });
    // The update scripts run on the empty database so that the drive tables exist before the
    // upload, the listing or the content read touch them.
    injector.getInstance(DbUpdaterService.class).start();
    injector.getInstance(LicenseManager.class).loadTrialLicense();
    Provisioning provisioning = injector.getInstance(Provisioning.class);
    // A random domain name keeps repeated runs in the same provisioning from colliding on the
    // domain or the account.
    String domain = UUID.randomUUID() + ".example.com";
    provisioning.createDomain(domain, Collections.emptyMap());
    // The account name returned by provisioning becomes the owner part of node ids such as
    // "user@<domain>/LOCAL_ROOT".
    String owner = provisioning.createAccount("user@" + domain, "secret", Collections.emptyMap()).getName();
    File file = new File(mDir, "report.txt");
    // The content is written as UTF-8 and decoded as UTF-8 at the end, so the final comparison is
    // byte for byte.
    Files.write(file.toPath(), "quarterly figures".getBytes(StandardCharsets.UTF_8));

    // The target is the owner's root folder, written as "<owner>/LOCAL_ROOT"; name and mimeType
    // describe the new node; file is the local path of the bytes to store.
    ZEPAPIResponse response = injector.getInstance(DriveUploadHandler.class).handle(new ZEPAPIContext("test", "ZxDrive", "upload",
      Map.of("target", owner + "/LOCAL_ROOT", "name", "report.txt", "mimeType", "text/plain", "file", file.getPath()),
      null, true, true, false, null, provisioning));

    DriveUserFactory users = injector.getInstance(DriveUserFactory.class);
    DriveNodeId root = DriveNodeId.fromString(owner + "/LOCAL_ROOT", users);
    // The handler's JSON reply carries the new node id under response.nodeId. Parsing it with the
    // same user factory as the root gives a DriveNodeId the accessor can use.
    DriveNodeId uploaded = DriveNodeId.fromString(response.json().getJSONObject("response").getString("nodeId"), users);
    List<String> names = new ArrayList<>();
    // The root is listed with every optional filter empty, and each returned node contributes its
    // "name". The root held nothing before the upload, so exactly one name is expected.
    injector.getInstance(DriveAccessorProvider.class).get(root)
      .list(root.getOwner(), root, Optional.empty(), Optional.empty(), Collections.emptyList(), Optional.empty())
      .forEachRemaining((Container node) -> names.add(node.getString("name")));
    assertEquals(List.of("report.txt"), names);
    // The accessor's content is wrapped into an InputStream; try-with-resources closes it even if
    // the assertion inside fails.
    try (InputStream content = new InputStreamFileReaderWrapper(
      injector.getInstance(DriveAccessorProvider.class).get(uploaded).content(root.getOwner(), uploaded, Optional.empty())))
    {
      assertEquals("quarterly figures", new String(content.readAllBytes(), StandardCharsets.UTF_8));
    }
    // The handler is stopped after both checks pass.
    dbHandler.stop();
  }
}
