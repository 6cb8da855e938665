/*
 * Builds a populator that fills a module's handler table with the nine request names that every
 * module answers, each bound to a new handler object. The service handlers work on the switch
 * provider passed to create, the operation handlers on the injected operation manager, the exit
 * code handler on the operation log reader, and the stop-all handler also gets the module name.
 * The manager and reader are shared by every populator this singleton makes.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.PapiHandlerPopulator;
import com.jalretia.lib.papi.commons.DoRestartServiceHandler;
import com.jalretia.lib.papi.commons.DoStartServiceHandler;
import com.jalretia.lib.papi.commons.DoStopAllOperationsHandler;
import com.jalretia.lib.papi.commons.DoStopOperationHandler;
import com.jalretia.lib.papi.commons.DoStopServiceHandler;
import com.jalretia.lib.papi.commons.GetExitCodeHandler;
import com.jalretia.lib.papi.commons.GetFeedbackHandler;
import com.jalretia.lib.papi.commons.GetOperationHandler;
import com.jalretia.lib.papi.commons.GetServicesHandler;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.modules.core.oplog.OperationLogReader;

/**
 * The handlers every module answers: its services, and its operations' state, feedback, exit
 * code and stop.
 */
@Singleton
public class CommonPapiHandlerPopulatorFactory
{
  private final OperationManager mOperationManager;
  private final OperationLogReader mOperationLogReader;

  @Inject
  public CommonPapiHandlerPopulatorFactory(OperationManager operationManager, OperationLogReader operationLogReader)
  {
    mOperationManager = operationManager;
    mOperationLogReader = operationLogReader;
  }

  /**
   * Nothing is built until the returned populator runs, and each run puts fresh handler objects,
   * so two modules calling create get separate handlers over the same manager and reader.
   */
  public PapiHandlerPopulator create(final ModuleName moduleName, final ServiceSwitchProvider serviceSwitchProvider)
  {
    return papiHandlerProviderMap -> {
      papiHandlerProviderMap.put("getServices", new GetServicesHandler(serviceSwitchProvider));
      papiHandlerProviderMap.put("doStartService", new DoStartServiceHandler(serviceSwitchProvider));
      papiHandlerProviderMap.put("doStopService", new DoStopServiceHandler(serviceSwitchProvider));
      papiHandlerProviderMap.put("doRestartService", new DoRestartServiceHandler(serviceSwitchProvider));
      papiHandlerProviderMap.put("getOperation", new GetOperationHandler(mOperationManager));
      papiHandlerProviderMap.put("getFeedback", new GetFeedbackHandler(mOperationManager));
      papiHandlerProviderMap.put("getExitCode", new GetExitCodeHandler(mOperationLogReader));
      papiHandlerProviderMap.put("doStopOperation", new DoStopOperationHandler(mOperationManager));
      // This is the only handler given the module name, besides the manager that the other
      // operation handlers also get.
      papiHandlerProviderMap.put("doStopAllOperations", new DoStopAllOperationsHandler(moduleName, mOperationManager));
    };
  }
}
