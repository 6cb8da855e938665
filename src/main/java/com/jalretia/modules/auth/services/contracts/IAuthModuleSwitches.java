/*
 * Marker for the auth module's switch provider; it declares nothing beyond ServiceSwitchProvider.
 */
package com.jalretia.modules.auth.services.contracts;

import com.jalretia.lib.switches.ServiceSwitchProvider;

public interface IAuthModuleSwitches extends ServiceSwitchProvider
{
}
