/*
 * Assisted-inject factory for UpsertDomainOperation; callers pass the per-call values and Guice
 * supplies the injected dependencies.
 */
package com.jalretia.modules.admin.operations;

import com.google.inject.assistedinject.Assisted;

import java.util.Map;

import org.openzal.zal.Cos;
import org.openzal.zal.Domain;

public interface UpsertDomainOperationFactory {
  /**
   * Domain and Map are unnamed because their types are unique, while the qualifiers "requester"
   * and "origin" must match the constructor's names exactly.
   */
  UpsertDomainOperation create(
      Domain domain, @Assisted("maxAccounts") long maxAccounts,
      @Assisted("maxQuotaPerMailbox") long maxQuotaPerMailbox,
      Map<Cos, Long> cosLimits, @Assisted("origin") String origin,
      @Assisted("requester") String requesterAddress
  );
}
