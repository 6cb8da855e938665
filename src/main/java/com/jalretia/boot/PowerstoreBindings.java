package com.jalretia.boot;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.jalretia.annotations.CustomInstanceBinding;
import com.jalretia.modules.powerstore.CacheableStoreBuilderFactory;
import com.jalretia.modules.powerstore.IncomingStore;
import com.jalretia.modules.powerstore.IncomingStoreImpl;
import com.jalretia.modules.powerstore.LocalStoreCache;
import com.jalretia.modules.powerstore.LocalStoreCacheImpl;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.StoreAccessorProviderImpl;
import com.jalretia.modules.powerstore.StoreAccessorWrapperFactory;
import com.jalretia.modules.powerstore.hsm.BlobMoverExceptionReceiverFactory;
import com.jalretia.modules.powerstore.hsm.DriveBlobsMoverFactory;
import com.jalretia.modules.powerstore.hsm.HSMPolicyParserFactory;
import com.jalretia.modules.powerstore.operations.MailboxMoveOperationFactory;
import com.jalretia.modules.powerstore.services.CountTrivialIOAudit;
import com.jalretia.modules.powerstore.services.TrivialIOAudit;
import com.jalretia.utils.FSProvider;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

/**
 * The bindings of the powerstore module. The objects its mailbox move handlers take with
 * CustomInstanceBinding are this server's own, the same as the unqualified ones. The store accessor
 * provider is made first, so that the classes that need it while it is being made (through its
 * blob retention handler) get it through its interface.
 */
public class PowerstoreBindings extends AbstractModule
{
  @Override
  protected void configure()
  {
    bind(IncomingStore.class).to(IncomingStoreImpl.class);
    bind(LocalStoreCache.class).to(LocalStoreCacheImpl.class);
    bind(StoreAccessorProvider.class).to(StoreAccessorProviderImpl.class).asEagerSingleton();
    bind(TrivialIOAudit.class).to(CountTrivialIOAudit.class);
    bind(StoreAccessorProvider.class).annotatedWith(CustomInstanceBinding.class).to(StoreAccessorProvider.class);
    bind(FSProvider.class).annotatedWith(CustomInstanceBinding.class).to(FSProvider.class);
    bind(Provisioning.class).annotatedWith(CustomInstanceBinding.class).to(Provisioning.class);
    bind(MailboxManager.class).annotatedWith(CustomInstanceBinding.class).to(MailboxManager.class);
    install(new FactoryModuleBuilder().build(CacheableStoreBuilderFactory.class));
    install(new FactoryModuleBuilder().build(StoreAccessorWrapperFactory.class));
    install(new FactoryModuleBuilder().build(BlobMoverExceptionReceiverFactory.class));
    install(new FactoryModuleBuilder().build(DriveBlobsMoverFactory.class));
    install(new FactoryModuleBuilder().build(HSMPolicyParserFactory.class));
    install(new FactoryModuleBuilder().build(MailboxMoveOperationFactory.class));
  }
}
