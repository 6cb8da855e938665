/*
 * A ServiceSwitchAggregator that is also typed as a CLIServiceSwitch. Its four constructors pass
 * the name, an optional SwitchCondition and the child switches (as varargs or a list) straight to
 * the superclass.
 */
package com.jalretia.lib.switches;

import java.util.List;

public class CLIModuleSwitch extends ServiceSwitchAggregator implements CLIServiceSwitch {

  public CLIModuleSwitch(final String name, final ServiceSwitch...switches) {
    super(name, switches);
  }

  public CLIModuleSwitch(final String name, final SwitchCondition switchCondition, final ServiceSwitch...switches) {
    super(name, switchCondition, switches);
  }

  public CLIModuleSwitch(final String name, final List<ServiceSwitch> switches) {
    super(name, switches);
  }

  public CLIModuleSwitch(final String name, final SwitchCondition switchCondition, final List<ServiceSwitch> switches) {
    super(name, switchCondition, switches);
  }
}
