/*
 * Stand-in for the host mail server's ZAL layer: ConfigZimletStatus, how a class of service makes
 * a zimlet available to its accounts.
 */
package org.openzal.zal.extension;

public enum ConfigZimletStatus
{
  Mandatory,
  Enabled,
  Disabled
}
