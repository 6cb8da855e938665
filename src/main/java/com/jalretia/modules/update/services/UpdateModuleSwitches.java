/*
 * Adds no members; a distinct type for the update module's ServiceSwitchProvider.
 */
package com.jalretia.modules.update.services;

import com.jalretia.lib.switches.ServiceSwitchProvider;

public interface UpdateModuleSwitches extends ServiceSwitchProvider
{

}
