package com.jalretia.modules.auth.repository;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injected into the high-availability module's account status handler, which calls none of its
 * members yet.
 */
@Singleton
public class AuthTimestampRepository {

  @Inject
  public AuthTimestampRepository() {
  }
}
