/*
 * Registers the docs module's PAPI commands in a shared handler map: first the common set built
 * for ModuleName.DOCS from its service switches, then three module-specific commands. The handlers
 * are injected once, and those same instances go into the map, so each command is served by one
 * handler object across requests.
 */
package com.jalretia.modules.docs.papi;

import com.google.inject.Inject;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.papi.PapiHandlerPopulator;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.modules.docs.services.DocsServiceSwitches;

public class DocsPapiHandlerPopulator implements PapiHandlerPopulator
{
  private final CommonPapiHandlerPopulatorFactory mCommonPapiHandlerPopulatorFactory;
  private final DocsServiceSwitches               mDocsServiceSwitches;
  private final DocsGetStatusHandler              mDocsGetStatusHandler;
  private final DocsReloadConfigHandler           mDocsReloadConfigHandler;
  private final DoDeployDocsZimletHandler         mDoDeployDocsZimletHandler;

  @Inject
  public DocsPapiHandlerPopulator(
          CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
          DocsServiceSwitches docsServiceSwitches,
          DocsGetStatusHandler docsGetStatusHandler,
          DocsReloadConfigHandler docsReloadConfigHandler,
          DoDeployDocsZimletHandler doDeployDocsZimletHandler
  )
  {
    mCommonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mDocsServiceSwitches = docsServiceSwitches;
    mDocsGetStatusHandler = docsGetStatusHandler;
    mDocsReloadConfigHandler = docsReloadConfigHandler;
    mDoDeployDocsZimletHandler = doDeployDocsZimletHandler;
  }


  @Override
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap)
  {
    // The common handlers are added first, and the three module-specific puts below are applied
    // after whatever keys that common set registers.
    papiHandlerProviderMap.populate(mCommonPapiHandlerPopulatorFactory.create(ModuleName.DOCS, mDocsServiceSwitches));
    // The keys are the command names callers use: "status" reports the docs servers,
    // "doReloadConfig" refreshes the cluster configuration and "doDeployDocsZimlet" deploys the
    // zimlet.
    papiHandlerProviderMap.put("status",mDocsGetStatusHandler);
    papiHandlerProviderMap.put("doReloadConfig",mDocsReloadConfigHandler);
    papiHandlerProviderMap.put("doDeployDocsZimlet",mDoDeployDocsZimletHandler);
  }
}
