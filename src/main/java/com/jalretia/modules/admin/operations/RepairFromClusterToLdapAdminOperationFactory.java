/*
 * Guice assisted-injection factory for the repair operation; only origin and requester are
 * supplied per call.
 */
package com.jalretia.modules.admin.operations;

import com.google.inject.assistedinject.Assisted;

public interface RepairFromClusterToLdapAdminOperationFactory
{
    RepairFromClusterToLdapAdminOperation create(
        @Assisted("origin") String origin,
        @Assisted("requester") String requester);
}
