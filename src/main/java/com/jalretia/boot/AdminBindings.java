/*
 * Tells the Guice injector which class serves the admin switches interface and generates the admin
 * operation and proxy factories. JalretiaExtension finds this module by its class name, creates it
 * through its implicit no-argument constructor and installs it with the other binding modules into
 * one injector, so no key bound here may be bound again in another of them.
 */
package com.jalretia.boot;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.jalretia.modules.admin.operations.AdminMigrationOperationFactory;
import com.jalretia.modules.admin.operations.DeleteAllDelegatedRightsOperationFactory;
import com.jalretia.modules.admin.operations.RemoveDelegatedOperationFactory;
import com.jalretia.modules.admin.operations.RepairFromClusterToLdapAdminOperationFactory;
import com.jalretia.modules.admin.operations.ResetDomainOperationFactory;
import com.jalretia.modules.admin.operations.UpsertDelegatedOperationFactory;
import com.jalretia.modules.admin.operations.UpsertDomainOperationFactory;
import com.jalretia.modules.admin.proxies.AdminProxyFactory;
import com.jalretia.modules.admin.services.AdminModuleSwitches;
import com.jalretia.modules.admin.services.AdminModuleSwitchesImpl;

/**
 * The bindings of the admin module: its interfaces to its classes, and its factories.
 */
public class AdminBindings extends AbstractModule
{
  @Override
  protected void configure()
  {
    bind(AdminModuleSwitches.class).to(AdminModuleSwitchesImpl.class);
    // Each FactoryModuleBuilder call generates an implementation of the factory interface when the
    // injector is created: every factory method builds its return type, filling the parameters
    // marked as assisted from the call and the rest from the injector.
    install(new FactoryModuleBuilder().build(AdminMigrationOperationFactory.class));
    install(new FactoryModuleBuilder().build(DeleteAllDelegatedRightsOperationFactory.class));
    install(new FactoryModuleBuilder().build(RemoveDelegatedOperationFactory.class));
    install(new FactoryModuleBuilder().build(RepairFromClusterToLdapAdminOperationFactory.class));
    install(new FactoryModuleBuilder().build(ResetDomainOperationFactory.class));
    install(new FactoryModuleBuilder().build(UpsertDelegatedOperationFactory.class));
    install(new FactoryModuleBuilder().build(UpsertDomainOperationFactory.class));
    install(new FactoryModuleBuilder().build(AdminProxyFactory.class));
  }
}
