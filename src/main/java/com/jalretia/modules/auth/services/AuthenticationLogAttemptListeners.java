/*
 * Authentication-module login-attempt listeners, built entirely by the parent class from the
 * injected audit logger.
 */
package com.jalretia.modules.auth.services;

import com.jalretia.modules.auth.AuditLogger;
import com.jalretia.modules.auth.LogAttemptListeners;

import javax.inject.Inject;

public class AuthenticationLogAttemptListeners extends LogAttemptListeners {

  @Inject
  public AuthenticationLogAttemptListeners(AuditLogger auditLogger) {
    super(auditLogger);
  }
}
