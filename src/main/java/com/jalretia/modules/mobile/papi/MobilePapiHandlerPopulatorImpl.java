/*
 * Registers the mobile module's request handlers into a shared name-to-handler map. Guice injects
 * one instance of each handler into the constructor, which only stores them. populate first adds
 * the common module handlers built by the factory for the mobile module and its switches, then
 * puts each stored handler under its request name. The map key is the name a caller uses, so
 * renaming a key changes the external request, while field and class names may differ from the
 * key.
 */
package com.jalretia.modules.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.modules.mobile.cli.AbqDeleteRuleCommand;
import com.jalretia.modules.mobile.cli.AbqListRulesCommand;
import com.jalretia.modules.mobile.cli.AbqSetRuleCommand;
import com.jalretia.modules.mobile.ldap.MailboxGetItemDetailsHandler;
import com.jalretia.modules.mobile.ldap.MailboxSearchHandler;
import com.jalretia.modules.mobile.papi.abq.DeleteDeviceId;
import com.jalretia.modules.mobile.papi.abq.GetDeviceStatus;
import com.jalretia.modules.mobile.papi.abq.SetDeviceStatus;
import com.jalretia.modules.mobile.papi.ldap.AddAddressBookHandler;
import com.jalretia.modules.mobile.papi.ldap.ListAddressBookHandler;
import com.jalretia.modules.mobile.papi.ldap.RemoveAddressBookHandler;
import com.jalretia.modules.mobile.services.MobileModuleSwitches;
import com.jalretia.modules.mobile.v2.engine.actions.SearchContactHandler;
import com.jalretia.modules.mobile.v2.engine.utils.RemoteCollectionModifier;

public class MobilePapiHandlerPopulatorImpl implements MobilePapiHandlerPopulator
{
  /**
   * Builds the handler set shared by modules; populate asks it for the one matching the mobile
   * module.
   */
  private final CommonPapiHandlerPopulatorFactory mCommonPapiHandlerPopulatorFactory;
  /**
   * Handed to the factory together with the module name; nothing else in this class reads it.
   */
  private final MobileModuleSwitches              mModuleSwitches;
  private final GetDeviceListHandler              mGetDeviceListHandler;
  private final GetDeviceInfoHandler              mGetDeviceInfoHandler;
  private final DoResetAccountHandler             mDoResetAccountHandler;
  private final DoResetDeviceHandler              mDoResetDeviceHandler;
  private final GetAllDevicesHandler              mGetAllDevicesHandler;
  private final GetDeviceStatisticsHandler        mGetDeviceStatisticsHandler;
  private final DoRemoveDeviceHandler             mDoRemoveDeviceHandler;
  private final GetLoggerListHandler              mGetLoggerListHandler;
  private final DoRemoveLoggerHandler             mDoRemoveLoggerHandler;
  private final DoAddAccountLoggerHandler         mDoAddAccountLoggerHandler;
  private final GetUserDeviceInfoHandler          mGetUserDeviceInfoHandler;
  private final GetIsHandleRegisteredHandler      mGetIsHandleRegisteredHandler;
  private final DoUpdateApplicationsHandler       mDoUpdateApplicationsHandler;
  private final SetProvisioningHandler            mSetProvisioningHandler;
  private final GetProvisioningHandler            mGetProvisioningHandler;
  private final DoAddEASFilterHandler             mDoAddEASFilterHandler;
  private final GetAllEASFiltersHandler           mGetAllEASFiltersHandler;
  private final DoDeleteEASFilterHandler          mDoDeleteEASFilterHandler;
  private final DoMoveEASFilterHandler            mDoMoveEASFilterHandler;
  private final DoSimulateSyncHandler             mDoSimulateSyncHandler;
  private final DoSuspendDeviceSyncHandler        mDoSuspendDeviceSyncHandler;
  private final DoResumeDeviceSyncHandler         mDoResumeDeviceSyncHandler;
  private final DoWipeDeviceHandler               mDoWipeDeviceHandler;
  /**
   * Registered like the handlers, under the "remoteCollectionModifier" key, even though its type
   * comes from the sync engine utilities rather than this package.
   */
  private final RemoteCollectionModifier          mRemoteCollectionModifier;
  private final SetSharedFolderSyncHandler        mSetSharedFolderSyncHandler;

  /**
   * Device access handlers; AbqListDevices is registered under two names in populate.
   */
  private final AbqListDevices                    mAbqListDevices;
  /**
   * Holds the import handler: the field name says add, but the registered key is "abqImport".
   */
  private final AbqImportDevices                  mAbqAddDevices;
  private final AbqSetDeviceStatus                mAbqSetDeviceStatus;
  private final AbqSetNotificationIntervalHandler mAbqSetNotificationIntervalHandler;
  /**
   * GetDeviceStatus, SetDeviceStatus and DeleteDeviceId come from the abq sub-package and are
   * separate from AbqSetDeviceStatus above, each with its own key.
   */
  private final GetDeviceStatus                   mGetDeviceStatus;
  private final SetDeviceStatus                   mSetDeviceStatus;
  private final DeleteDeviceId                    mDeleteDeviceId;
  private final SetABQMessageHandler              mSetABQMessageHandler;
  private final InitABQMessageHandler             mInitABQMessageHandler;
  private final DeleteABQMessageHandler           mDeleteABQMessageHandler;
  private final DuplicateABQMessageHandler        mDuplicateABQMessageHandler;
  private final GetABQMessageHandler              mGetABQMessageHandler;

  /**
   * Handlers registered under remote-prefixed, command-style or CLI-constant keys in populate.
   */
  private final MailboxSearchHandler                             mailboxSearchHandler;
  private final MailboxGetItemDetailsHandler                     mailboxGetItemDetailsHandler;
  private final AddAddressBookHandler addAddressBookHandler;
  private final ListAddressBookHandler listAddressBookHandler;
  private final RemoveAddressBookHandler removeAddressBookHandler;
  private final AbqSetRuleHandler abqSetRuleHandler;
  private final AbqDeleteRuleHandler abqDeleteRuleHandler;
  private final AbqListRulesHandler abqListRulesHandler;
  private final SearchContactHandler searchContactHandler;
  private final DisableFolderSyncHandler disableFolderSyncHandler;

  /**
   * Every handler is supplied by injection and kept as is, and the constructor creates nothing;
   * adding a handler takes a parameter, a field, an assignment and a put in populate.
   */
  @Inject
  public MobilePapiHandlerPopulatorImpl(
    CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
    MobileModuleSwitches mobileModuleSwitches,
    GetDeviceListHandler getDeviceListHandler,
    GetDeviceInfoHandler getDeviceInfoHandler,
    DoResetAccountHandler doResetAccountHandler,
    DoResetDeviceHandler doResetDeviceHandler,
    GetAllDevicesHandler getAllDevicesHandler,
    GetDeviceStatisticsHandler getDeviceStatisticsHandler,
    DoRemoveDeviceHandler doRemoveDeviceHandler,
    GetLoggerListHandler getLoggerListHandler,
    DoRemoveLoggerHandler doRemoveLoggerHandler,
    DoAddAccountLoggerHandler doAddAccountLoggerHandler,
    GetUserDeviceInfoHandler getUserDeviceInfoHandler,
    GetIsHandleRegisteredHandler getIsHandleRegisteredHandler,
    DoUpdateApplicationsHandler doUpdateApplicationsHandler,
    SetProvisioningHandler setProvisioningHandler,
    GetProvisioningHandler getProvisioningHandler,
    DoAddEASFilterHandler doAddEASFilterHandler,
    GetAllEASFiltersHandler getAllEASFiltersHandler,
    DoDeleteEASFilterHandler doDeleteEASFilterHandler,
    DoMoveEASFilterHandler doMoveEASFilterHandler,
    DoSimulateSyncHandler doSimulateSyncHandler,
    DoSuspendDeviceSyncHandler doSuspendDeviceSyncHandler,
    DoResumeDeviceSyncHandler doResumeDeviceSyncHandler,
    DoWipeDeviceHandler doWipeDeviceHandler,
    RemoteCollectionModifier remoteCollectionModifier,
    SetSharedFolderSyncHandler setSharedFolderSyncHandler,
    AbqListDevices abqListDevices,
    AbqImportDevices abqAddDevices,
    AbqSetDeviceStatus abqSetDeviceStatus,
    AbqSetNotificationIntervalHandler abqSetNotificationIntervalHandler,
    GetDeviceStatus getDeviceStatus,
    SetDeviceStatus setDeviceStatus,
    DeleteDeviceId deleteDeviceId,
    SetABQMessageHandler setAbqMessageHandler,
    InitABQMessageHandler initABQMessageHandler,
    DeleteABQMessageHandler deleteABQMessageHandler,
    DuplicateABQMessageHandler duplicateABQMessageHandler,
    GetABQMessageHandler getABQMessageHandler,
    MailboxSearchHandler mailboxSearchHandler,
    MailboxGetItemDetailsHandler mailboxGetItemDetailsHandler,
    AddAddressBookHandler addAddressBookHandler,
    ListAddressBookHandler listAddressBookHandler,
    RemoveAddressBookHandler removeAddressBookHandler,
    AbqSetRuleHandler abqSetRuleHandler,
    AbqDeleteRuleHandler abqDeleteRuleHandler,
    AbqListRulesHandler abqListRulesHandler,
    SearchContactHandler searchContactHandler,
    DisableFolderSyncHandler disableFolderSyncHandler
  )
  {
    mCommonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mModuleSwitches = mobileModuleSwitches;
    mGetDeviceListHandler = getDeviceListHandler;
    mGetDeviceInfoHandler = getDeviceInfoHandler;
    mDoResetAccountHandler = doResetAccountHandler;
    mDoResetDeviceHandler = doResetDeviceHandler;
    mGetAllDevicesHandler = getAllDevicesHandler;
    mGetDeviceStatisticsHandler = getDeviceStatisticsHandler;
    mDoRemoveDeviceHandler = doRemoveDeviceHandler;
    mGetLoggerListHandler = getLoggerListHandler;
    mDoRemoveLoggerHandler = doRemoveLoggerHandler;
    mDoAddAccountLoggerHandler = doAddAccountLoggerHandler;
    mGetUserDeviceInfoHandler = getUserDeviceInfoHandler;
    mGetIsHandleRegisteredHandler = getIsHandleRegisteredHandler;
    mDoUpdateApplicationsHandler = doUpdateApplicationsHandler;
    mSetProvisioningHandler = setProvisioningHandler;
    mGetProvisioningHandler = getProvisioningHandler;
    mDoAddEASFilterHandler = doAddEASFilterHandler;
    mGetAllEASFiltersHandler = getAllEASFiltersHandler;
    mDoDeleteEASFilterHandler = doDeleteEASFilterHandler;
    mDoMoveEASFilterHandler = doMoveEASFilterHandler;
    mDoSimulateSyncHandler = doSimulateSyncHandler;
    mDoSuspendDeviceSyncHandler = doSuspendDeviceSyncHandler;
    mDoResumeDeviceSyncHandler = doResumeDeviceSyncHandler;
    mDoWipeDeviceHandler = doWipeDeviceHandler;
    mRemoteCollectionModifier = remoteCollectionModifier;
    mSetSharedFolderSyncHandler = setSharedFolderSyncHandler;

    mAbqListDevices = abqListDevices;
    mAbqAddDevices = abqAddDevices;
    mAbqSetDeviceStatus = abqSetDeviceStatus;
    mAbqSetNotificationIntervalHandler = abqSetNotificationIntervalHandler;
    mGetDeviceStatus = getDeviceStatus;
    mSetDeviceStatus = setDeviceStatus;
    mDeleteDeviceId = deleteDeviceId;
    mSetABQMessageHandler = setAbqMessageHandler;
    mInitABQMessageHandler = initABQMessageHandler;
    mDeleteABQMessageHandler = deleteABQMessageHandler;
    mDuplicateABQMessageHandler = duplicateABQMessageHandler;
    mGetABQMessageHandler = getABQMessageHandler;

    this.mailboxSearchHandler = mailboxSearchHandler;
    this.mailboxGetItemDetailsHandler = mailboxGetItemDetailsHandler;
    this.addAddressBookHandler = addAddressBookHandler;
    this.listAddressBookHandler = listAddressBookHandler;
    this.removeAddressBookHandler = removeAddressBookHandler;
    this.abqSetRuleHandler = abqSetRuleHandler;
    this.abqDeleteRuleHandler = abqDeleteRuleHandler;
    this.abqListRulesHandler = abqListRulesHandler;
    this.searchContactHandler = searchContactHandler;
    this.disableFolderSyncHandler = disableFolderSyncHandler;
  }

  /**
   * Each call adds to the given map. The handlers are the same stored instances every time, and
   * only the common set is built fresh through the factory on each call.
   */
  @Override
  public void populate( PapiHandlerProviderMap papiHandlerProviderMap
  )
  {
    // The common handlers go in before the module-specific ones, so if a key clashes, which entry
    // survives depends on how the map treats a repeated put.
    papiHandlerProviderMap.populate(
      mCommonPapiHandlerPopulatorFactory.create(
        ModuleName.MOBILE,
        mModuleSwitches
      )
    );

    // Device and account management requests; each key is the literal request name callers send.
    papiHandlerProviderMap.put( "getDeviceList", mGetDeviceListHandler );
    papiHandlerProviderMap.put( "getDeviceInfo", mGetDeviceInfoHandler );
    papiHandlerProviderMap.put( "doResetAccount", mDoResetAccountHandler );
    papiHandlerProviderMap.put( "doResetDevice", mDoResetDeviceHandler );
    papiHandlerProviderMap.put( "getAllDevices", mGetAllDevicesHandler );
    papiHandlerProviderMap
      .put( "getDeviceStatistics", mGetDeviceStatisticsHandler );
    papiHandlerProviderMap
      .put( "doRemoveDevice", mDoRemoveDeviceHandler );
    papiHandlerProviderMap.put( "getLoggerList", mGetLoggerListHandler );
    papiHandlerProviderMap
      .put( "doRemoveLogger", mDoRemoveLoggerHandler );
    papiHandlerProviderMap
      .put( "doAddAccountLogger", mDoAddAccountLoggerHandler );
    papiHandlerProviderMap
      .put( "getUserDeviceInfo", mGetUserDeviceInfoHandler );
    // The key omits the Get prefix of the handler's class name.
    papiHandlerProviderMap
      .put( "isHandleRegistered", mGetIsHandleRegisteredHandler );
    // The key is "updateApplications", without the Do prefix of its handler.
    papiHandlerProviderMap
      .put( "updateApplications", mDoUpdateApplicationsHandler );
    papiHandlerProviderMap.put( "setProvisioning", mSetProvisioningHandler );
    papiHandlerProviderMap.put( "getProvisioning", mGetProvisioningHandler );
    // Four filter requests, each with its own handler instance.
    papiHandlerProviderMap.put( "doAddEASFilter", mDoAddEASFilterHandler );
    papiHandlerProviderMap
      .put( "getAllEASFilters", mGetAllEASFiltersHandler );
    papiHandlerProviderMap
      .put( "doDeleteEASFilter", mDoDeleteEASFilterHandler );
    papiHandlerProviderMap
      .put( "doMoveEASFilter", mDoMoveEASFilterHandler );
    papiHandlerProviderMap.put( "doSimulateSync", mDoSimulateSyncHandler );
    papiHandlerProviderMap.put( "doSuspendDeviceSync",
                                mDoSuspendDeviceSyncHandler
    );
    papiHandlerProviderMap.put( "doResumeDeviceSync",
                                mDoResumeDeviceSyncHandler
    );
    papiHandlerProviderMap.put( "doWipeDevice", mDoWipeDeviceHandler );
    // The key matches the field name here rather than a request verb.
    papiHandlerProviderMap.put( "remoteCollectionModifier",
                                mRemoteCollectionModifier
    );
    papiHandlerProviderMap
      .put( "setSharedFolderSync", mSetSharedFolderSyncHandler );
    // Registered beside the shared-folder sync key, although its field is declared last in the
    // class.
    papiHandlerProviderMap.put( "disableFolderSync",
                                disableFolderSyncHandler
    );

    papiHandlerProviderMap.put( "abqListDevices", mAbqListDevices );
    papiHandlerProviderMap.put( "abqImport", mAbqAddDevices );
    papiHandlerProviderMap
      .put( "abqSetDeviceStatus", mAbqSetDeviceStatus );
    // The key has no abq prefix, although the handler class carries one.
    papiHandlerProviderMap
      .put( "setNotificationInterval",
            mAbqSetNotificationIntervalHandler );

    // Second name for the same AbqListDevices instance already under "abqListDevices", so both
    // keys reach one handler object.
    papiHandlerProviderMap.put( "getDeviceControlList",
                                mAbqListDevices
    );
    // These three come from the abq sub-package; "setDeviceStatus" maps to a different handler
    // from "abqSetDeviceStatus" above.
    papiHandlerProviderMap.put( "setDeviceStatus", mSetDeviceStatus );
    papiHandlerProviderMap.put( "getDeviceStatus", mGetDeviceStatus );
    papiHandlerProviderMap.put( "deleteDeviceId", mDeleteDeviceId );

    // Message handlers; "initABQMessage" reaches InitABQMessageHandler.handle, which always clears
    // stored messages before reseeding defaults.
    papiHandlerProviderMap.put( "setABQMessage", mSetABQMessageHandler );
    papiHandlerProviderMap.put( "initABQMessage", mInitABQMessageHandler );
    papiHandlerProviderMap
      .put( "deleteABQMessage", mDeleteABQMessageHandler );
    papiHandlerProviderMap.put( "getABQMessage", mGetABQMessageHandler );
    papiHandlerProviderMap.put( "duplicateABQMessage",
                                mDuplicateABQMessageHandler
    );

    // Remote requests use a "remote" prefix in their keys; the contact search handler comes from
    // the sync engine actions package.
    papiHandlerProviderMap.put( "remoteMailboxSearch", mailboxSearchHandler );
    papiHandlerProviderMap.put( "remoteSearchContact", searchContactHandler );

    papiHandlerProviderMap
      .put( "remoteGetItemDetails", mailboxGetItemDetailsHandler );

    // Address book keys are written as capitalized command names, unlike the lower camel case keys
    // above.
    papiHandlerProviderMap.put( "AddAddressBookCommand", addAddressBookHandler);
    papiHandlerProviderMap.put( "ListAddressBookCommand", listAddressBookHandler);
    papiHandlerProviderMap.put( "RemoveAddressBookCommand", removeAddressBookHandler);
    // Rule keys are read from the COMMAND constants of the CLI command classes, so each request
    // name is whatever those classes declare.
    papiHandlerProviderMap.put(
      AbqSetRuleCommand.COMMAND,
      abqSetRuleHandler
    );
    papiHandlerProviderMap.put(
      AbqDeleteRuleCommand.COMMAND,
      abqDeleteRuleHandler
    );
    // List rules follows set and delete, with the CLI constant as key and the injected handler as
    // value.
    papiHandlerProviderMap.put(
      AbqListRulesCommand.COMMAND,
      abqListRulesHandler
    );
  }
}
