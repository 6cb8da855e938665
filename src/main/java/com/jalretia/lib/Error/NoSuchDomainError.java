/*
 * Both constructors record the domain under "domain". The Domain form stores the domain's name,
 * and a null argument is stored as the literal "[null]".
 */
package com.jalretia.lib.Error;

import org.openzal.zal.Domain;

/**
 * The exception for No Such Domain errors
 */
public class NoSuchDomainError extends ZxError {
  public NoSuchDomainError(Domain domain) {
    super(ErrorCodes.NO_SUCH_DOMAIN);
    setDetail("domain", domain == null ? "[null]" : domain.getName());
  }

  public NoSuchDomainError(String domain) {
    super(ErrorCodes.NO_SUCH_DOMAIN);
    setDetail("domain", domain == null ? "[null]" : domain);
  }
}
