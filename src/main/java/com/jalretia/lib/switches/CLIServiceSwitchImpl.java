/*
 * Makes any ServiceSwitch usable as a CLIServiceSwitch by forwarding each call to it.
 */
package com.jalretia.lib.switches;

class CLIServiceSwitchImpl extends DelegateServiceSwitch implements CLIServiceSwitch {

  public CLIServiceSwitchImpl(ServiceSwitch delegate) {
    super(delegate);
  }

}
