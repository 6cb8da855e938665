package com.jalretia.boot;

import com.google.inject.AbstractModule;
import com.jalretia.lib.DoCheckUpdateCommand;
import com.jalretia.modules.update.DoCheckUpdateCommandImpl;
import com.jalretia.modules.update.services.UpdateModuleSwitches;
import com.jalretia.modules.update.services.UpdateModuleSwitchesImpl;

/**
 * The bindings of the update module: its switches, and the update check of the core library that
 * it implements.
 */
public class UpdateBindings extends AbstractModule
{
  @Override
  protected void configure()
  {
    bind(UpdateModuleSwitches.class).to(UpdateModuleSwitchesImpl.class);
    bind(DoCheckUpdateCommand.class).to(DoCheckUpdateCommandImpl.class);
  }
}
