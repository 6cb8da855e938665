package com.jalretia.lib.switches;

import com.jalretia.lib.ModuleName;

import java.util.List;

/**
 * The switches of one module: the module switch and the ones that can be started and stopped by
 * name.
 */
public interface ServiceSwitchProvider {

  ServiceSwitch getModuleSwitch();

  ModuleName getModuleName();

  List<ServiceSwitch> getSwitches();
}
