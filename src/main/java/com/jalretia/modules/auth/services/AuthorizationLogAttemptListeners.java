/*
 * Injects the audit logger into the shared LogAttemptListeners base and adds no behaviour of its
 * own.
 */
package com.jalretia.modules.auth.services;

import com.jalretia.modules.auth.AuditLogger;
import com.jalretia.modules.auth.LogAttemptListeners;

import javax.inject.Inject;

public class AuthorizationLogAttemptListeners extends LogAttemptListeners {

  @Inject
  public AuthorizationLogAttemptListeners(AuditLogger auditLogger) {
    super(auditLogger);
  }
}
