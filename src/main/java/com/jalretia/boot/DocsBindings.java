/*
 * Links the docs module's Libre server provider and switches interfaces to their implementations,
 * with no factories or provider methods; injecting either interface constructs the named class.
 */
package com.jalretia.boot;

import com.google.inject.AbstractModule;
import com.jalretia.modules.docs.cluster.LibreServerProvider;
import com.jalretia.modules.docs.cluster.LibreServerProviderImpl;
import com.jalretia.modules.docs.services.DocsModuleSwitchesImpl;
import com.jalretia.modules.docs.services.DocsServiceSwitches;

/**
 * The bindings of the docs module: its interfaces to its classes.
 */
public class DocsBindings extends AbstractModule
{
  @Override
  protected void configure()
  {
    bind(LibreServerProvider.class).to(LibreServerProviderImpl.class);
    bind(DocsServiceSwitches.class).to(DocsModuleSwitchesImpl.class);
  }
}
