/*
 * Names the switch provider type for the HA module and adds no members of its own.
 */
package com.jalretia.modules.ha;

import com.jalretia.lib.switches.ServiceSwitchProvider;

public interface HAModuleSwitches extends ServiceSwitchProvider {
}
