package com.jalretia.modules.auth.services.handlers;

import javax.inject.Inject;

import org.openzal.zal.Provisioning;

/**
 * The public URL of the domain of an account, given by id.
 */
public class AccountDomainUrl {

  private final Provisioning provisioning;
  private final DomainUrl domainUrl = new DomainUrl();

  @Inject
  public AccountDomainUrl(Provisioning provisioning) {
    this.provisioning = provisioning;
  }

  public String get(String accountId) {
    return domainUrl.get(provisioning.getDomain(provisioning.assertAccountById(accountId)));
  }
}
