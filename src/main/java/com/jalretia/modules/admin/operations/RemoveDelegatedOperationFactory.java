/*
 * Guice assisted-injection factory for RemoveDelegatedOperation; the origin and requester names
 * tell its two String arguments apart and must match the constructor's annotations.
 */
package com.jalretia.modules.admin.operations;

import com.google.inject.assistedinject.Assisted;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;

public interface RemoveDelegatedOperationFactory
{
    RemoveDelegatedOperation create(
        Account account,
        Domain domain,
        @Assisted("origin") String origin,
        @Assisted("requester") String requester);

}
