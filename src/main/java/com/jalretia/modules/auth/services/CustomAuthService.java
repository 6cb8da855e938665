/*
 * Hooks the platform's custom-auth mechanism into AuthenticationService. start registers this
 * instance once under the custom-auth name. Each authenticate call converts the platform's context
 * map into a Context, runs a password login that asks for no token, and rethrows any failure to
 * the platform. A successful login can still be turned into a password-change demand. stop only
 * clears the started flag, and authenticate does not check that flag.
 */
package com.jalretia.modules.auth.services;

import com.jalretia.lib.Guard;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.entities.contexts.Context;
import com.jalretia.modules.auth.entities.contexts.MapContextExtractor;
import com.jalretia.modules.auth.entities.httprequest.v1.LoginRequest;
import com.jalretia.modules.auth.entities.httprequest.v1.PasswordPayload;
import com.jalretia.modules.auth.methods.entities.AuthenticationResponse;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Account;
import org.openzal.zal.CustomAuth;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ChangePasswordAccountExceptionProxy;

@Singleton
public class CustomAuthService extends CustomAuth implements Service {

  /**
   * Name under which start registers this handler with the platform.
   */
  public static final String JALRETIA_CUSTOM_AUTH_NAME = "zx";
  private final AuthenticationService authenticationService;
  private volatile boolean mStarted = false;
  private final ReentrantLock mLock = new ReentrantLock();

  @Inject
  public CustomAuthService(final AuthenticationService
      authenticationService, Provisioning provisioning) {
    super(provisioning);
    this.authenticationService = authenticationService;
  }

  @Override
  public void start() throws ServiceStartException {
    try (Guard ignored = new Guard(mLock)) {
      if (!mStarted) {
        register(JALRETIA_CUSTOM_AUTH_NAME, this);
        mStarted = true;
      }
    }
  }

  /**
   * Only resets the flag. The registration made in start stays in place, and a later start
   * registers again.
   */
  @Override
  public void stop() {
    try (Guard ignored = new Guard(mLock)) {
      if (mStarted) {
        mStarted = false;
      }
    }
  }

  /**
   * getOrThrow rethrows the failure (a ZxError after AuthenticationService's mapping) to the
   * platform caller. Because needsToken is false, AuthenticationService stores no token for these
   * logins.
   */
  public void authenticate(final Account user, final String password, Map<String, Object> context)
      throws Exception {
    final Context basicContext = new MapContextExtractor(context).extract();
    AuthenticationResponse result = authenticationService
        .authenticate(basicContext, new LoginRequest(PasswordPayload.of(user.getName(), password), false))
        .getOrThrow();

    // A password change is forced only when all three conditions hold: the account reports its
    // password as no longer valid, a context map was supplied, and the manager response says to
    // obey the local LDAP must-change setting.
    if (user.isPasswordNoMoreValid()
        && context != null
        && result.getAuthManagerResponse().obeyToLocalLdapMustChange()) {
      ZELog.auth.info(String.format("Account %s must change password", user.getName()));
      throw new ChangePasswordAccountExceptionProxy();
    }
  }

}
