/*
 * Registers the policy list and set handlers and the trusted-device expiration get and set
 * handlers under four PAPI names when AuthPapiHandlerPopulatorImpl calls populate.
 */
package com.jalretia.modules.auth.papi;

import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.modules.auth.handlers.policy.GetTrustedDeviceExpirationHandler;
import com.jalretia.modules.auth.handlers.policy.ListPoliciesHandler;
import com.jalretia.modules.auth.handlers.policy.SetPolicyHandler;
import com.jalretia.modules.auth.handlers.policy.SetTrustedDeviceExpirationHandler;

import javax.inject.Inject;

public class PolicyHandlerPopulator implements AuthPapiHandlerPopulator
{



  private final ListPoliciesHandler listPoliciesHandler;
  private final SetPolicyHandler setPolicyHandler;
  private final GetTrustedDeviceExpirationHandler getTrustedDeviceExpirationHandler;
  private final SetTrustedDeviceExpirationHandler setTrustedDeviceExpirationHandler;

  /**
   * All four handlers are injected and only stored until populate runs.
   */
  @Inject
  public PolicyHandlerPopulator(
    ListPoliciesHandler listPoliciesHandler,
    SetPolicyHandler setPolicyHandler,
    GetTrustedDeviceExpirationHandler getTrustedDeviceExpirationHandler,
    SetTrustedDeviceExpirationHandler setTrustedDeviceExpirationHandler
  )
  {
    this.listPoliciesHandler = listPoliciesHandler;
    this.setPolicyHandler = setPolicyHandler;
    this.getTrustedDeviceExpirationHandler = getTrustedDeviceExpirationHandler;
    this.setTrustedDeviceExpirationHandler = setTrustedDeviceExpirationHandler;
  }


  @Override
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap)
  {
    // Policy keys drop the Handler suffix, e.g. ListPoliciesHandler becomes "listPolicies".
    papiHandlerProviderMap.put("setPolicy", setPolicyHandler);
    papiHandlerProviderMap.put("listPolicies", listPoliciesHandler);
    // These keys leave out "TrustedDevice": GetTrustedDeviceExpirationHandler is reached as
    // "getExpiration". The names alone therefore do not say which expiration they concern.
    papiHandlerProviderMap.put("getExpiration", getTrustedDeviceExpirationHandler);
    papiHandlerProviderMap.put("setExpiration", setTrustedDeviceExpirationHandler);
  }

}
