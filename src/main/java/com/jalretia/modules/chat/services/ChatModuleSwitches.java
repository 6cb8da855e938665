/*
 * Chat module switch provider that also exposes the chat database switch.
 */
package com.jalretia.modules.chat.services;

import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchProvider;

public interface ChatModuleSwitches extends ServiceSwitchProvider
{
  ServiceSwitch getDatabaseSwitch();
}
