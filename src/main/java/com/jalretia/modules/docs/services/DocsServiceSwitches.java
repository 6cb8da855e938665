/*
 * Marker type for the docs module's switch provider, so it can be injected by type.
 */
package com.jalretia.modules.docs.services;

import com.jalretia.lib.switches.ServiceSwitchProvider;

public  interface DocsServiceSwitches extends ServiceSwitchProvider
{
}
