/*
 * Registers the HA module's PAPI handlers in a provider map, keyed by the action name a request
 * carries. populate first adds the common handlers that the factory builds for ModuleName.HA from
 * the module switches. It then puts each HA handler under its own key, and the constructor only
 * stores the injected instances.
 */
package com.jalretia.modules.ha.papi;

import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.modules.ha.HAModuleSwitches;

import javax.inject.Inject;

public class HAPapiHandlerPopulatorImpl implements HAPapiHandlerPopulator {

  /**
   * Used only in populate, together with moduleSwitches, to build the common populator for the HA
   * module.
   */
  private final CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory;
  private final HAModuleSwitches moduleSwitches;
  private final SetAccountDestinationHandler setAccountDestinationHandler;
  private final PromoteAccountsHandler promoteAccountsHandler;
  private final GetAccountStatusHandler getAccountStatusHandler;
  private final InternalGetAccountStatusHandler internalGetAccountStatusHandler;
  private final RemoveAccountDestinationHandler removeAccountDestinationHandler;
  private final InternalPromoteAccountsHandler internalPromoteAccountsHandler;
  private final InternalSetAccountDestinationHandler internalSetAccountDestinationHandler;
  private final InternalGetCheckpointHandler internalGetCheckpointHandler;
  private final SetAccountReplicasStatusHandler setAccountReplicasStatusHandler;

  @Inject
  public HAPapiHandlerPopulatorImpl(
      CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
      HAModuleSwitches moduleSwitches,
      SetAccountDestinationHandler setAccountDestinationHandler,
      PromoteAccountsHandler promoteAccountsHandler,
      GetAccountStatusHandler getAccountStatusHandler,
      InternalGetAccountStatusHandler internalGetAccountStatusHandler,
      RemoveAccountDestinationHandler removeAccountDestinationHandler,
      InternalPromoteAccountsHandler internalPromoteAccountsHandler,
      InternalSetAccountDestinationHandler internalSetAccountDestinationHandler,
      InternalGetCheckpointHandler internalGetCheckpointHandler,
      SetAccountReplicasStatusHandler setAccountReplicasStatusHandler) {
    this.commonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    this.moduleSwitches = moduleSwitches;
    this.setAccountDestinationHandler = setAccountDestinationHandler;
    this.promoteAccountsHandler = promoteAccountsHandler;
    this.getAccountStatusHandler = getAccountStatusHandler;
    this.internalGetAccountStatusHandler = internalGetAccountStatusHandler;
    this.removeAccountDestinationHandler = removeAccountDestinationHandler;
    this.internalPromoteAccountsHandler = internalPromoteAccountsHandler;
    this.internalSetAccountDestinationHandler = internalSetAccountDestinationHandler;
    this.internalGetCheckpointHandler = internalGetCheckpointHandler;
    this.setAccountReplicasStatusHandler = setAccountReplicasStatusHandler;
  }

  @Override
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap) {
    // The common handlers are added before the HA-specific keys below.
    papiHandlerProviderMap.populate(commonPapiHandlerPopulatorFactory.create(ModuleName.HA, moduleSwitches));

    papiHandlerProviderMap.put("setAccountDestination",    setAccountDestinationHandler);
    papiHandlerProviderMap.put("removeAccountDestination", removeAccountDestinationHandler);
    papiHandlerProviderMap.put("promoteAccounts",          promoteAccountsHandler);
    // The public entry for account status; its handler calls other mailbox servers with the
    // InternalGetAccountStatus action registered below.
    papiHandlerProviderMap.put("getAccountStatus",         getAccountStatusHandler);
    // The internal promote handler sits under the plain key "request", not a name derived from its
    // class.
    papiHandlerProviderMap.put("request",                  internalPromoteAccountsHandler);
    papiHandlerProviderMap.put("internalSetAccountDestination", internalSetAccountDestinationHandler);
    // This key is spelled as a class name, unlike its neighbours, and requests must use exactly
    // this string.
    papiHandlerProviderMap.put("InternalGetCheckpointHandler", internalGetCheckpointHandler);
    // GetAccountStatusHandler writes this action into its requests to remote servers, so the key
    // must match that string.
    papiHandlerProviderMap.put("InternalGetAccountStatus", internalGetAccountStatusHandler);
    papiHandlerProviderMap.put("setAccountReplicasStatus", setAccountReplicasStatusHandler);
  }

}
