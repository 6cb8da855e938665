/*
 * Fills the handler map for the admin module. The shared handlers from the common populator
 * factory go in first, then each injected admin handler is put under a fixed string key. Guice
 * supplies every handler through the constructor, and populate only reads the stored final fields,
 * so it can fill any number of maps. Several keys are the command names that the admin CLI classes
 * send, such as getDomainSettings and doShowAdminActivity.
 */
package com.jalretia.modules.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.papi.PapiHandlerPopulator;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.modules.admin.services.AdminModuleSwitches;

/**
 * Registers the admin module's commands in the handler map, under the action names the admin CLI
 * commands send.
 */
public class AdminPapiHandlerPopulator implements PapiHandlerPopulator
{
  /**
   * Builds the handlers that are common to modules; populate asks it for the ADMIN set.
   */
  private final CommonPapiHandlerPopulatorFactory mCommonPapiHandlerPopulatorFactory;
  /**
   * Given to the common populator together with the module name; it has no other use here.
   */
  private final AdminModuleSwitches               mAdminModuleSwitches;
  private final GetDelegationSettingsHandler      mGetDelegationSettingsHandler;
  private final DoEditDelegationSettingsHandler   mDoEditDelegationSettingsHandler;
  private final GetDomainSettingsHandler          mGetDomainSettingsHandler;
  private final SetDomainSettingsHandler          mSetDomainSettingsHandler;
  private final ResetDomainSettingsHandler        mResetDomainSettingsHandler;
  private final RepairAdminHandler                mRepairAdminHandler;
  private final DoAdminMigrationHandler           mDoAdminMigrationHandler;
  private final DoShowAdminActivityHandler        mDoShowAdminActivityHandler;
  private final DoMonthlyReportHandler            mDoMonthlyReportHandler;
  private final GetMonthlyReportHandler           mGetMonthlyReportHandler;
  private final DoSetZimletRightsHandler          mDoSetZimletRightsHandler;
  private final DoExportQuotaHistoryHandler       mDoExportQuotaHistoryHandler;
  private final GetAllUserACEsHandler             mGetAllUserACEsHandler;

  /**
   * Each handler is injected once and kept, so every populated map gets the same handler
   * instances.
   */
  @Inject
  public AdminPapiHandlerPopulator(
          CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
          AdminModuleSwitches adminModuleSwitches,
          GetDelegationSettingsHandler getDelegationSettingsHandler,
          DoEditDelegationSettingsHandler doEditDelegationSettingsHandler,
          GetDomainSettingsHandler getDomainSettingsHandler,
          SetDomainSettingsHandler setDomainSettingsHandler,
          ResetDomainSettingsHandler resetDomainSettingsHandler,
          RepairAdminHandler repairAdminHandler,
          DoAdminMigrationHandler doAdminMigrationHandler,
          DoShowAdminActivityHandler doShowAdminActivityHandler,
          DoMonthlyReportHandler doMonthlyReportHandler,
          GetMonthlyReportHandler getMonthlyReportHandler,
          DoSetZimletRightsHandler doSetZimletRightsHandler,
          DoExportQuotaHistoryHandler doExportQuotaHistoryHandler,
          GetAllUserACEsHandler getAllUserACEsHandler
  )
  {
    mCommonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mAdminModuleSwitches = adminModuleSwitches;
    mGetDelegationSettingsHandler = getDelegationSettingsHandler;
    mDoEditDelegationSettingsHandler = doEditDelegationSettingsHandler;
    mGetDomainSettingsHandler = getDomainSettingsHandler;
    mSetDomainSettingsHandler = setDomainSettingsHandler;
    mResetDomainSettingsHandler = resetDomainSettingsHandler;
    mRepairAdminHandler = repairAdminHandler;
    mDoAdminMigrationHandler = doAdminMigrationHandler;
    mDoShowAdminActivityHandler = doShowAdminActivityHandler;
    mDoMonthlyReportHandler = doMonthlyReportHandler;
    mGetMonthlyReportHandler = getMonthlyReportHandler;
    mDoSetZimletRightsHandler = doSetZimletRightsHandler;
    mDoExportQuotaHistoryHandler = doExportQuotaHistoryHandler;
    mGetAllUserACEsHandler = getAllUserACEsHandler;
  }

  @Override
  public void populate(PapiHandlerProviderMap papiHandlerProviderMap)
  {
    // The common set is populated before the module-specific keys below are put.
    papiHandlerProviderMap.populate(mCommonPapiHandlerPopulatorFactory.create(ModuleName.ADMIN, mAdminModuleSwitches));
    // Key matches the command name of the GetDelegationSettings CLI class.
    papiHandlerProviderMap.put("getDelegationSettings", mGetDelegationSettingsHandler);
    papiHandlerProviderMap.put("doEditDelegationSettings", mDoEditDelegationSettingsHandler);
    // This key and the next two match the GetDomainSettings, SetDomainSettings and
    // ResetDomainSettings CLI command names.
    papiHandlerProviderMap.put("getDomainSettings", mGetDomainSettingsHandler);
    papiHandlerProviderMap.put("setDomainSettings", mSetDomainSettingsHandler);
    papiHandlerProviderMap.put("resetDomainSettings", mResetDomainSettingsHandler);
    // The key is doRepairAdmin; a request must use that exact string.
    papiHandlerProviderMap.put("doRepairAdmin", mRepairAdminHandler);
    papiHandlerProviderMap.put("doAdminMigration", mDoAdminMigrationHandler);
    // Reached by the doShowAdminActivity CLI command, both for browsing and for notification mode.
    papiHandlerProviderMap.put("doShowAdminActivity", mDoShowAdminActivityHandler);
    papiHandlerProviderMap.put("doMonthlyReport", mDoMonthlyReportHandler);
    papiHandlerProviderMap.put("getMonthlyReport", mGetMonthlyReportHandler);
    papiHandlerProviderMap.put("doSetZimletRights", mDoSetZimletRightsHandler);
    papiHandlerProviderMap.put("doExportQuotaHistory", mDoExportQuotaHistoryHandler);
    // Last module-specific key; every key here is a literal, so renaming a CLI command means
    // changing the matching string.
    papiHandlerProviderMap.put("getAllUserACEs", mGetAllUserACEsHandler);
  }
}
