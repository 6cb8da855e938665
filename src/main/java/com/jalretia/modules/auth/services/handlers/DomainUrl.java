package com.jalretia.modules.auth.services.handlers;

import org.openzal.zal.Domain;
import org.openzal.zal.ProvisioningImp;

/**
 * The public URL of a domain: its public service protocol (https unless set) and its public
 * hostname, or its name when it has none.
 */
public class DomainUrl {

  public String get(Domain domain) {
    final String hostname = domain.getPublicHostname() != null
        ? domain.getPublicHostname()
        : domain.getName();
    return domain.getAttr(ProvisioningImp.A_zimbraPublicServiceProtocol, "https") + "://" + hostname;
  }
}
