package com.jalretia.modules.auth.services.loginpage;

import com.jalretia.lib.switches.Service;

import javax.inject.Singleton;

/**
 * The "login-assets" switch of the auth module. The login page attributes are read on each request
 * from the configuration (LoginPageConfigHandler), so there is nothing to load or release.
 */
@Singleton
public class LoginPageService implements Service {

  @Override
  public void start() throws ServiceStartException {
  }

  @Override
  public void stop() {
  }
}
