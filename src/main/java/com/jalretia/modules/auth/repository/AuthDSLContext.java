package com.jalretia.modules.auth.repository;

import com.jalretia.lib.db.JalretiaDSLContext;
import com.jalretia.modules.auth.db.IAuthDbHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * jOOQ access to the auth database: the HSQLDB context of JalretiaDSLContext over the auth
 * database handler.
 */
@Singleton
public class AuthDSLContext extends JalretiaDSLContext {

  @Inject
  public AuthDSLContext(IAuthDbHandler authDbHandler) {
    super(authDbHandler);
  }
}
