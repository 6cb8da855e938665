/*
 * Guice assisted-injection factory for ResetDomainOperation; the domain needs no name because it
 * is the only Domain argument.
 */
package com.jalretia.modules.admin.operations;

import com.google.inject.assistedinject.Assisted;

import org.openzal.zal.Domain;

public interface ResetDomainOperationFactory
{
    ResetDomainOperation create(
        Domain domain,
        @Assisted("origin") String origin,
        @Assisted("requester") String requester);

}
