/*
 * Queries provisioning and remote-wipe state: whether policies need updating, whether a wipe is
 * pending, and whether provisioning is enabled.
 */
package com.jalretia.modules.mobile.v2.as.assembler;

public interface ProvisionChecker {

  boolean provisioningUpdateRequired();

  boolean isWipePending();

  boolean isAccountOnlyRemoteWipePending();

  boolean isProvisioningEnabled();
}
