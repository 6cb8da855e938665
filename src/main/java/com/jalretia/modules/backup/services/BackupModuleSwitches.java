/*
 * Exposes the backup module's service switches, adding direct access to the real-time backup
 * switch.
 */
package com.jalretia.modules.backup.services;

import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchProvider;

public interface BackupModuleSwitches extends ServiceSwitchProvider
{
  ServiceSwitch getBackupRealTimeServiceSwitch();
}
