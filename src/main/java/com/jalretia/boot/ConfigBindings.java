/*
 * Binds the config module's provider, listener manager and public API populator. It supplies two
 * core-library interfaces, ClusterStoresProvider and ConfigStatus, from the config module's
 * ClusterServiceAccessor. It also generates the clean-config operation factory and the command
 * handler provider by assisted injection.
 */
package com.jalretia.boot;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.jalretia.lib.jgroups.ClusterStoresProvider;
import com.jalretia.lib.jgroups.ConfigStatus;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.ConfigListenerManager;
import com.jalretia.modules.config.ConfigListenerManagerStandard;
import com.jalretia.modules.config.operations.CleanConfigOperationFactory;
import com.jalretia.modules.config.papi.ConfigCommandHandlerProvider;
import com.jalretia.modules.config.papi.ConfigPapiHandlerPopulator;
import com.jalretia.modules.config.papi.ConfigPapiHandlerPopulatorImpl;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.config.papi.ConfigProviderImpl;

/**
 * The bindings of the config module: its interfaces, and those of the core library that its
 * classes implement.
 */
public class ConfigBindings extends AbstractModule
{
  @Override
  protected void configure()
  {
    bind(ConfigProvider.class).to(ConfigProviderImpl.class);
    bind(ConfigListenerManager.class).to(ConfigListenerManagerStandard.class);
    bind(ConfigPapiHandlerPopulator.class).to(ConfigPapiHandlerPopulatorImpl.class);
    // Two separate linked bindings point at one class; whether both interfaces share one
    // ClusterServiceAccessor instance depends on that class's scope, which this module does not
    // set.
    bind(ClusterStoresProvider.class).to(ClusterServiceAccessor.class);
    bind(ConfigStatus.class).to(ClusterServiceAccessor.class);
    install(new FactoryModuleBuilder().build(CleanConfigOperationFactory.class));
    install(new FactoryModuleBuilder().build(ConfigCommandHandlerProvider.class));
  }
}
