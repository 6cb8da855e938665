/*
 * Plugs the core module into the module framework. The constructor fills two lookup tables: a map
 * from each core action name to its handler class, and a provider map of the handlers common to
 * all modules, built for the core module name and its switches. getHandler looks an action up in
 * the core map first and falls back to the common map, so a core action shadows a common one with
 * the same name. One method reference serves as both handler provider and handler factory.
 * Starting goes through the module starter, stopping through the module switch, and license and
 * boot events are ignored.
 */
package com.jalretia.modules.core;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.Error.UnableToFindHandlerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Module;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.papi.PapiHandlerProvider;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.switches.CoreModuleStarter;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.modules.core.papi.CreateBucketHandler;
import com.jalretia.modules.core.papi.DeleteBucketHandler;
import com.jalretia.modules.core.papi.DoAddAllowAddressDelegatedDLHandler;
import com.jalretia.modules.core.papi.DoAddAllowAddressDelegatedHandler;
import com.jalretia.modules.core.papi.DoAddAllowedAliasesForAccountHandler;
import com.jalretia.modules.core.papi.DoAddAllowedAliasesForDistributionListHandler;
import com.jalretia.modules.core.papi.DoColdUpdateHandler;
import com.jalretia.modules.core.papi.DoDeleteAllDelegatedRightsHandler;
import com.jalretia.modules.core.papi.DoDeployClientZimletHandler;
import com.jalretia.modules.core.papi.DoEnableMobileNGHandler;
import com.jalretia.modules.core.papi.DoExecAcceptanceTestsHandler;
import com.jalretia.modules.core.papi.DoExecuteScriptHandler;
import com.jalretia.modules.core.papi.DoHandleParallelRequestsHandler;
import com.jalretia.modules.core.papi.DoISPRenewalHandler;
import com.jalretia.modules.core.papi.DoLicenseChecksHandler;
import com.jalretia.modules.core.papi.DoMimeViewHandler;
import com.jalretia.modules.core.papi.DoNGLicenseManualVerification;
import com.jalretia.modules.core.papi.DoNGLicenseServerVerification;
import com.jalretia.modules.core.papi.DoRemoveLicenseHandler;
import com.jalretia.modules.core.papi.DoStartShellHandler;
import com.jalretia.modules.core.papi.DoStopShellHandler;
import com.jalretia.modules.core.papi.DoUploadLicenseHandler;
import com.jalretia.modules.core.papi.DoWebConfirmLicenseHandler;
import com.jalretia.modules.core.papi.DoWebUploadLicenseHandler;
import com.jalretia.modules.core.papi.GetAllOperationsHandler;
import com.jalretia.modules.core.papi.GetAccountStatsHandler;
import com.jalretia.modules.core.papi.GetAllNotificationsHandler;
import com.jalretia.modules.core.papi.GetNGLicenseStatus;
import com.jalretia.modules.core.papi.UpdateBucketHandler;
import com.jalretia.modules.core.services.CoreModuleSwitches;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * The core module: licenses, bucket configurations, the client zimlet, delegated rights and
 * the acceptance tests. A handler is made through the injector when its action is first asked
 * for, so one whose outside service is not set up does not keep the others from answering.
 */
@Singleton
public class CoreModule implements Module
{
  /**
   * Resolved once at class load from ModuleName.CORE, so getModuleName returns the same string for
   * the life of the process.
   */
  public static final String MODULE_NAME = ModuleName.CORE.getModuleName();

  private final Injector                                     mInjector;
  private final CoreModuleSwitches                           mSwitchProvider;
  private final CoreModuleStarter                            mModuleStarter;
  /**
   * Answers every action that mHandlerClasses lacks; it is filled once, in the constructor.
   */
  private final PapiHandlerProviderMap                       mCommonHandlers = new PapiHandlerProviderMap();
  /**
   * Written only in the constructor and only read afterwards; exposing a new core action takes one
   * more put of its name and handler class there.
   */
  private final Map<String, Class<? extends ZEPAPIHandler>>  mHandlerClasses = new HashMap<>();
  /**
   * Cache of built handlers keyed by action name. Its computeIfAbsent runs the injector at most
   * once per action while that succeeds, so lookups from several threads share one instance.
   */
  private final Map<String, ZEPAPIHandler>                   mHandlers = new ConcurrentHashMap<>();
  /**
   * A single bound reference returned by both getHandlerProvider and getHandlerFactory, so callers
   * of either reach the same lookup and the same cache.
   */
  private final PapiHandlerProvider                          mHandlerProvider = this::getHandler;

  @Inject
  public CoreModule(
    Injector injector,
    CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
    CoreModuleSwitches coreModuleSwitches,
    CoreModuleStarter coreModuleStarter
  )
  {
    mInjector = injector;
    mSwitchProvider = coreModuleSwitches;
    mModuleStarter = coreModuleStarter;

    // mSwitchProvider must already be assigned here, because it is passed to the populator
    // factory.
    mCommonHandlers.populate(commonPapiHandlerPopulatorFactory.create(ModuleName.CORE, mSwitchProvider));
    // Each key is the request name a caller sends; the class is not instantiated until getHandler
    // first asks for that name.
    mHandlerClasses.put("doCreateBucket", CreateBucketHandler.class);
    mHandlerClasses.put("doDeleteBucket", DeleteBucketHandler.class);
    mHandlerClasses.put("doUpdateBucket", UpdateBucketHandler.class);
    mHandlerClasses.put("doColdUpdate", DoColdUpdateHandler.class);
    mHandlerClasses.put("doDeleteAllDelegatedRights", DoDeleteAllDelegatedRightsHandler.class);
    mHandlerClasses.put("doExecuteScript", DoExecuteScriptHandler.class);
    mHandlerClasses.put("doStartShell", DoStartShellHandler.class);
    mHandlerClasses.put("doStopShell", DoStopShellHandler.class);
    mHandlerClasses.put("doAddAllowAddressDelegatedDL", DoAddAllowAddressDelegatedDLHandler.class);
    mHandlerClasses.put("doAddAllowAddressDelegated", DoAddAllowAddressDelegatedHandler.class);
    mHandlerClasses.put("doAddAllowedAliasesForAccount", DoAddAllowedAliasesForAccountHandler.class);
    mHandlerClasses.put("doAddAllowedAliasesForDistributionList", DoAddAllowedAliasesForDistributionListHandler.class);
    mHandlerClasses.put("doDeployClientZimlet", DoDeployClientZimletHandler.class);
    mHandlerClasses.put("doEnableMobileNG", DoEnableMobileNGHandler.class);
    mHandlerClasses.put("doExecAcceptanceTests", DoExecAcceptanceTestsHandler.class);
    mHandlerClasses.put("doHandleParallelRequests", DoHandleParallelRequestsHandler.class);
    mHandlerClasses.put("doISPRenewal", DoISPRenewalHandler.class);
    mHandlerClasses.put("doLicenseChecks", DoLicenseChecksHandler.class);
    mHandlerClasses.put("doMimeView", DoMimeViewHandler.class);
    mHandlerClasses.put("doNGLicenseManualVerification", DoNGLicenseManualVerification.class);
    mHandlerClasses.put("doNGLicenseServerVerification", DoNGLicenseServerVerification.class);
    mHandlerClasses.put("doRemoveLicense", DoRemoveLicenseHandler.class);
    mHandlerClasses.put("doUploadLicense", DoUploadLicenseHandler.class);
    mHandlerClasses.put("doWebConfirmLicense", DoWebConfirmLicenseHandler.class);
    mHandlerClasses.put("doWebUploadLicense", DoWebUploadLicenseHandler.class);
    mHandlerClasses.put("getAccountStats", GetAccountStatsHandler.class);
    mHandlerClasses.put("getAllNotifications", GetAllNotificationsHandler.class);
    mHandlerClasses.put("getAllOperations", GetAllOperationsHandler.class);
    mHandlerClasses.put("getNGLicenseStatus", GetNGLicenseStatus.class);
  }

  /**
   * Whether the notifications carry debugging details: when the core log writes debug messages.
   */
  public static boolean debugging()
  {
    return ZELog.core.isLogged(SeverityLevel.DEBUG);
  }

  /**
   * Example: "doCreateBucket" is found in mHandlerClasses, so the first call builds a
   * CreateBucketHandler through the injector and later calls return that same instance. A name
   * missing from the core map is passed to mCommonHandlers, and whatever it returns or throws
   * reaches the caller unchanged.
   */
  private ZEPAPIHandler getHandler(String action) throws ZxError
  {
    Class<? extends ZEPAPIHandler> handlerClass = mHandlerClasses.get(action);
    if (handlerClass == null)
    {
      return mCommonHandlers.getHandler(action);
    }
    try
    {
      // If getInstance throws, ConcurrentHashMap records nothing for the action, so the next
      // request for it runs the injector again instead of reusing a failure.
      return mHandlers.computeIfAbsent(action, name -> mInjector.getInstance(handlerClass));
    }
    catch (RuntimeException e)
    {
      ZELog.core.err("Unable to create the handler of " + action + ": " + e.getMessage());
      UnableToFindHandlerError error = new UnableToFindHandlerError(action);
      error.initCause(e);
      throw error;
    }
  }

  @Override
  public void startServerMode() throws ZxError
  {
    mModuleStarter.start();
  }

  @Override
  public void stop() throws ZxError
  {
    // Only the module switch is turned off; the handler cache and the common handlers are left as
    // they are.
    mSwitchProvider.getModuleSwitch().turnOff();
  }

  @Nonnull
  @Override
  public String getModuleName()
  {
    return MODULE_NAME;
  }

  @Override
  public PapiHandlerProvider getHandlerProvider()
  {
    return mHandlerProvider;
  }

  @Nonnull
  @Override
  public PapiHandlerProvider getHandlerFactory()
  {
    return mHandlerProvider;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider()
  {
    return mSwitchProvider;
  }

  /**
   * No work is done here when the license changes.
   */
  @Override
  public void licenseChanged()
  {
  }

  @Override
  public boolean isEnabledOnMigMode()
  {
    // Always true, so this module reports itself enabled in the mode this method asks about.
    return true;
  }

  @Override
  public void onBootComplete()
  {
  }
}
