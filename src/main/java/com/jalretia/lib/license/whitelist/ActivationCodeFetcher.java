/*
 * Sends an order id to the license server's "activation_code" URL and turns the JSON reply into a
 * CodeFetcherResponse. A reachable server with no code and a request that fails both give an empty
 * code. Only the connection flag tells them apart.
 */
package com.jalretia.lib.license.whitelist;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Optional;
import com.jalretia.lib.UrlProvider;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;

/**
 * Asks the license server for the activation code of an order, at the "activation_code" URL.
 */
@Singleton
public class ActivationCodeFetcher
{
  private final UrlProvider mUrlProvider;

  @Inject
  public ActivationCodeFetcher(UrlProvider urlProvider)
  {
    mUrlProvider = urlProvider;
  }

  /**
   * What the server answered: a code when it has one, and whether it could be reached at all.
   */
  public static class CodeFetcherResponse
  {
    private final Optional<String> mLicenseCode;
    private final boolean mConnectionSuccessful;

    CodeFetcherResponse(Optional<String> licenseCode, boolean connectionSuccessful)
    {
      mLicenseCode = licenseCode;
      mConnectionSuccessful = connectionSuccessful;
    }

    public Optional<String> getLicenseCode()
    {
      return mLicenseCode;
    }

    public boolean isConnectionSuccessful()
    {
      return mConnectionSuccessful;
    }
  }

  public CodeFetcherResponse fetch(String orderId)
  {
    try
    {
      JSONObject request = new JSONObject();
      request.put("order_id", orderId);
      // A failure here, in the request or in parsing the reply as JSON, goes to the catch below
      // instead of out of fetch.
      JSONObject answer = JSONObject.fromString(ZEUtils.rawUpdateRequest(mUrlProvider.get("activation_code"), request));
      String code = answer.optString("code", "");
      // A missing "code" and an empty one both become an empty Optional, with the connection still
      // counted as successful.
      return new CodeFetcherResponse(code.isEmpty() ? Optional.<String>empty() : Optional.of(code), true);
    }
    catch (Exception e)
    {
      // The failure is logged only at debug level and reported as an unsuccessful connection with
      // no code.
      ZELog.core.debug("Activation code request failed: " + ZEUtils.exceptionToString(e));
      return new CodeFetcherResponse(Optional.<String>empty(), false);
    }
  }
}
