/*
 * Checks the request's password against the account through provisioning, passing the "eas"
 * protocol and an empty context map. If the check throws a RuntimeException, authenticate logs at
 * debug level and returns whatever the fallback decides. If it returns normally, the account's
 * last logon is recorded and a Context is built from the account and the request. setFallback must
 * be called before a rejected password can reach the fallback.
 */
package com.jalretia.modules.auth.mechanism.as.engine;

import com.jalretia.lib.provisioning.LastLogon;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.auth.mechanism.as.AuthenticationMechanism;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.requests.ClientRequestInfo;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.HashMap;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;

/**
 * Authenticates a mobile device with the account's own mail password, checked by the mail server
 * without its custom authenticators (which would lead back here); otherwise the fallback decides.
 */
public class ZimbraAuthenticationMechanism implements AuthenticationMechanism {

  /**
   * Protocol name sent with every password check.
   */
  private static final String PROTOCOL = "eas";

  private final Account mAccount;
  private final ClientRequestInfo mClientRequestInfo;
  private final LastLogon mLastLogon;
  private final Provisioning mProvisioning;
  private AuthenticationMechanism mFallback;

  public ZimbraAuthenticationMechanism(ConfigProvider configProvider, Account account,
      ClientRequestInfo clientRequestInfo, LastLogon lastLogon) {
    mAccount = account;
    mClientRequestInfo = clientRequestInfo;
    mLastLogon = lastLogon;
    mProvisioning = new ProvisioningImp();
  }

  @Override
  public Context authenticate() throws InvalidAuthenticationException {
    try {
      // The check reports a rejected password by throwing and returns nothing, so reaching the
      // next statement means the password was accepted.
      mProvisioning.authAccountSkippingCustom(mAccount, mClientRequestInfo.getPassword(),
          new HashMap<String, Object>(), PROTOCOL);
    } catch (RuntimeException wrongPassword) {
      // Any RuntimeException, not only a wrong password, leads here and ends in the fallback.
      ZELog.auth.debug("Mail password not accepted for " + mAccount.getName() + ": " + wrongPassword.getMessage());
      return mFallback.authenticate();
    }
    // The last logon is updated only after a successful check, before the Context is built.
    mLastLogon.update(mAccount);
    return new Context(mAccount, mClientRequestInfo);
  }

  @Override
  public void setFallback(AuthenticationMechanism fallbackAuthenticationMechanism) {
    mFallback = fallbackAuthenticationMechanism;
  }

  @Override
  public AuthenticationMechanism getFallback() {
    return mFallback;
  }
}
