/*
 * Builds a JSON request from the client's request info, sends it to the account's mail host
 * through the client helper and reads one JSON reply from the returned stream. A reply with "ok"
 * true yields a Context for the account and request. Any other reply is logged and handed to the
 * fallback. Any exception while encoding, sending or reading becomes a
 * FailedRemoteAuthenticationException. setFallback has to be called before a refusal can arrive,
 * because authenticate calls the fallback directly.
 */
package com.jalretia.modules.auth.mechanism.as.engine;

import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.auth.exceptions.FailedRemoteAuthenticationException;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.auth.mechanism.as.AuthenticationMechanism;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.requests.ClientRequestInfo;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Account;

/**
 * Authenticates a device of an account hosted on another server by asking that server (its mail
 * host) over ZxLink; a refusal there goes on to the fallback, a server that cannot be reached
 * fails the authentication.
 */
public class RemoteAuthenticationMechanism implements AuthenticationMechanism {

  private final ZEClientHelper mClientHelper;
  private final Account mAccount;
  private final ClientRequestInfo mClientRequestInfo;
  /**
   * Not final: it is set after construction through setFallback and read by authenticate only when
   * the remote host refuses.
   */
  private AuthenticationMechanism mFallback;

  public RemoteAuthenticationMechanism(ZEClientHelper clientHelper, Account account,
      ClientRequestInfo clientRequestInfo) {
    mClientHelper = clientHelper;
    mAccount = account;
    mClientRequestInfo = clientRequestInfo;
  }

  @Override
  public Context authenticate() throws InvalidAuthenticationException {
    // The mail host is both where the request goes and the server named in the log lines and in
    // the exception.
    final String server = mAccount.getMailHost();
    JSONObject response;
    // Declared outside the try so the finally block can close it; it stays null when encoding or
    // sending throws before a stream exists.
    ZELinkStream stream = null;
    try {
      // The encoded request info is extended with routing fields naming the module and the action
      // the receiving server runs.
      JSONObject request = RemoteAuthenticationHelper.encode(mClientRequestInfo);
      request.put("module", "ZxMobile");
      request.put("zxlink", false);
      request.put("action", RemoteAuthenticationHelper.ACTION);
      stream = mClientHelper.sendRequestTo(request, server);
      response = stream.getJSON();
    } catch (Exception ex) {
      // The cause goes only to the warn log; the exception carries just the account name and
      // server, so a failed encode, send or read look the same to the caller.
      ZELog.auth.warn("Remote authentication of " + mAccount.getName() + " on " + server + " failed: " + ex.getMessage());
      throw new FailedRemoteAuthenticationException(mAccount.getName(), server);
    } finally {
      // Closing in finally releases the stream whether reading the JSON succeeded or threw.
      if (stream != null) {
        stream.close();
      }
    }
    // A missing "ok" counts as false, so a reply without it is treated as a refusal, not a
    // failure.
    if (response.optBoolean("ok", false)) {
      return new Context(mAccount, mClientRequestInfo);
    }
    ZELog.auth.info("Remote authentication of " + mAccount.getName() + " refused by " + server + ": "
        + response.optString("error", ""));
    // The fallback's result, or its exception, is returned to the caller unchanged.
    return mFallback.authenticate();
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
