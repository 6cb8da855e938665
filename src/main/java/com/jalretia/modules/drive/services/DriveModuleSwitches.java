/*
 * Drive-module type that adds nothing to `ServiceSwitchProvider`.
 */
package com.jalretia.modules.drive.services;

import com.jalretia.lib.switches.ServiceSwitchProvider;

public interface DriveModuleSwitches extends ServiceSwitchProvider
{
}
