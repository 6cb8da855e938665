/*
 * Guice assisted-injection factory for UpsertDelegatedOperation; named annotations separate the
 * two booleans and the two Strings, and each name must match the constructor's @Assisted value.
 */
package com.jalretia.modules.admin.operations;

import com.google.inject.assistedinject.Assisted;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;

public interface UpsertDelegatedOperationFactory
{
    UpsertDelegatedOperation create(
        Account account,
        Domain domain,
        @Assisted("viewMail") boolean viewMail,
        @Assisted("canEditFeatures") boolean canEditFeatures,
        long zimbraDomainAdminMaxMailQuota,
        @Assisted("origin") String origin,
        @Assisted("requester") String requester);

}
