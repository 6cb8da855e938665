/*
 * Installs Guice assisted-inject factories for the two init-or-apply operation interfaces, so
 * injected code obtains generated implementations instead of constructing those operations itself.
 */
package com.jalretia.boot;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.jalretia.modules.sproxyd.operation.InitOrApplyBackupOperationFactory;
import com.jalretia.modules.sproxyd.operation.InitOrApplyVolumeOperationFactory;

/**
 * The bindings of the sproxyd module: its factories.
 */
public class SproxydBindings extends AbstractModule
{
  @Override
  protected void configure()
  {
    // FactoryModuleBuilder generates the implementation from the factory interface's methods
    // alone; no binding for the product is needed.
    install(new FactoryModuleBuilder().build(InitOrApplyBackupOperationFactory.class));
    install(new FactoryModuleBuilder().build(InitOrApplyVolumeOperationFactory.class));
  }
}
