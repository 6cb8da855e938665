/*
 * Marker interface making a ServiceSwitchProvider type for the admin module, without adding
 * members.
 */
package com.jalretia.modules.admin.services;

import com.jalretia.lib.switches.ServiceSwitchProvider;

public interface AdminModuleSwitches extends ServiceSwitchProvider
{
}
