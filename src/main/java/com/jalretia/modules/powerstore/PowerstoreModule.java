/*
 * Acts as the Guice singleton entry point of the powerstore module, keeping the injected services
 * and the mailbox-move link handlers it delegates to. The constructor registers operation policies
 * and fills the PAPI handler map, so both are ready as soon as the instance is injected.
 * execZxLink routes each link request to the first handler whose match accepts the request's
 * action. Start, stop and license changes drive the module switch and the indexer switch exposed
 * by PowerstoreModuleSwitches.
 */
package com.jalretia.modules.powerstore;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Module;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZELinkAPI;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.notification.ZENotifier;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.operations.policies.OperationPolicyManager;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.PowerstoreModuleStarter;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.operations.PowerstoreOperationPolicyPopulator;
import com.jalretia.modules.powerstore.papi.PowerstorePapiHandlerPopulator;
import com.jalretia.modules.powerstore.remote.GetAvailableSpace;
import com.jalretia.modules.powerstore.remote.MailboxMoveHandlerMarkMoved;
import com.jalretia.modules.powerstore.remote.MailboxMoveHandlerStoreBackup;
import com.jalretia.modules.powerstore.remote.MailboxMoveHandlerStoreChat;
import com.jalretia.modules.powerstore.remote.MailboxMoveHandlerStoreFile;
import com.jalretia.modules.powerstore.remote.MailboxMoveHandlerStoreIndex;
import com.jalretia.modules.powerstore.remote.MailboxMoveHandlerUpdateAuthTable;
import com.jalretia.modules.powerstore.remote.MailboxMoveHandlerUpdateChatTable;
import com.jalretia.modules.powerstore.remote.MailboxMoveHandlerUpdateDriveTable;
import com.jalretia.modules.powerstore.remote.MailboxMoveHandlerUpdateLdap;
import com.jalretia.modules.powerstore.remote.MailboxMoveHandlerUpdateTable;
import com.jalretia.modules.powerstore.services.PowerstoreModuleSwitches;
import com.jalretia.utils.PackageVendor;

import javax.annotation.Nonnull;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

@Singleton
public class PowerstoreModule implements Module, ZELinkAPI {

  public static final String MODULE_NAME = "ZxPowerstore";
  private final PowerstoreModuleSwitches mModuleSwitches;
  private final ConfigAccessor           mConfigAccessor;
  private final Provisioning mProvisioning;
  /**
   * Created empty here and filled by the PAPI populator in the constructor; getHandlerFactory and
   * getHandlerProvider both return this same instance.
   */
  private final PapiHandlerProviderMap mPapiHandlerProviderMap = new PapiHandlerProviderMap();
  private final StoreAccessorProvider  mStoreAccessorProvider;
  private final PowerstoreModuleStarter mPowerstoreModuleStarter;
  private final OperationManager        mOperationManager;
  private final MailboxManager          mMailboxManager;
  private final LicenseManager          mLicenseManager;
  private final PackageVendor           mPackageVendor;
  private final ZENotifier              mZeNotifier;

  /**
   * execZxLink asks these handlers, together with GetAvailableSpace, in a fixed order, so their
   * match rules decide which one runs.
   */
  private final MailboxMoveHandlerStoreFile      mMailboxMoveHandlerStoreFile;
  private final MailboxMoveHandlerUpdateTable    mMailboxMoveHandlerUpdateTable;
  private final MailboxMoveHandlerUpdateLdap     mMailboxMoveHandlerUpdateLdap;
  private final GetAvailableSpace                mGetAvailableSpace;
  private final MailboxMoveHandlerStoreBackup    mMailboxMoveHandlerStoreBackup;
  private final MailboxMoveHandlerStoreChat      mMailboxMoveHandlerStoreChat;
  private final MailboxMoveHandlerStoreIndex     mMailboxMoveHandlerStoreIndex;
  private final MailboxMoveHandlerMarkMoved      mMailboxMoveHandlerMarkMoved;
  private final MailboxMoveHandlerUpdateDriveTable   mMailboxMoveHandlerUpdateDriveTable;
  private final MailboxMoveHandlerUpdateChatTable    mMailboxMoveHandlerUpdateChatTable;
  private final MailboxMoveHandlerUpdateAuthTable    mailboxMoveHandlerUpdateAuthTable;
  /**
   * Taken from ConfigProvider once, at construction; startServerMode and getSpaceThreshold query
   * this stored object for the local server.
   */
  private final ServerConfig             mServerConfig;


  @Inject
  public PowerstoreModule(
    Provisioning provisioning,
    StoreAccessorProvider storeAccessorProvider,
    PowerstoreModuleSwitches moduleSwitches,
    ConfigAccessor configAccessor,
    PowerstoreModuleStarter powerstoreModuleStarter,
    OperationManager operationManager,
    OperationPolicyManager operationPolicyManager,
    PowerstoreOperationPolicyPopulator operationPolicyPopulator,
    PowerstorePapiHandlerPopulator powerstorePapiHandlerPopulator,
    MailboxManager mailboxManager,
    LicenseManager licenseManager,
    PackageVendor packageVendor,
    ZENotifier zeNotifier,
    MailboxMoveHandlerStoreFile mailboxMoveHandlerStoreFile,
    MailboxMoveHandlerUpdateTable mailboxMoveHandlerUpdateTable,
    MailboxMoveHandlerUpdateLdap mailboxMoveHandlerUpdateLdap,
    GetAvailableSpace getAvailableSpace,
    MailboxMoveHandlerStoreBackup mailboxMoveHandlerStoreBackup,
    MailboxMoveHandlerStoreChat mailboxMoveHandlerStoreChat,
    MailboxMoveHandlerStoreIndex mailboxMoveHandlerStoreIndex,
    MailboxMoveHandlerMarkMoved mailboxMoveHandlerMarkMoved,
    MailboxMoveHandlerUpdateDriveTable mailboxMoveHandlerUpdateDriveTable,
    MailboxMoveHandlerUpdateChatTable mailboxMoveHandlerUpdateChatTable,
    MailboxMoveHandlerUpdateAuthTable mailboxMoveHandlerUpdateAuthTable,
    ConfigProvider configProvider
    )
  {
    mStoreAccessorProvider = storeAccessorProvider;
    mPowerstoreModuleStarter = powerstoreModuleStarter;
    mOperationManager = operationManager;
    mMailboxManager = mailboxManager;
    mLicenseManager = licenseManager;
    mPackageVendor = packageVendor;
    mZeNotifier = zeNotifier;
    mModuleSwitches = moduleSwitches;
    mConfigAccessor = configAccessor;
    mProvisioning = provisioning;
    mMailboxMoveHandlerStoreFile = mailboxMoveHandlerStoreFile;
    mMailboxMoveHandlerUpdateTable = mailboxMoveHandlerUpdateTable;
    mMailboxMoveHandlerUpdateLdap = mailboxMoveHandlerUpdateLdap;
    mGetAvailableSpace = getAvailableSpace;
    mMailboxMoveHandlerStoreBackup = mailboxMoveHandlerStoreBackup;
    mMailboxMoveHandlerStoreChat = mailboxMoveHandlerStoreChat;
    mMailboxMoveHandlerStoreIndex = mailboxMoveHandlerStoreIndex;
    mMailboxMoveHandlerMarkMoved = mailboxMoveHandlerMarkMoved;
    mMailboxMoveHandlerUpdateDriveTable = mailboxMoveHandlerUpdateDriveTable;
    mMailboxMoveHandlerUpdateChatTable = mailboxMoveHandlerUpdateChatTable;
    this.mailboxMoveHandlerUpdateAuthTable = mailboxMoveHandlerUpdateAuthTable;
    mServerConfig = configProvider.getServerConfig();
    // Registration happens inside the constructor, so policies and PAPI handlers exist before any
    // caller can reach the singleton; the map stays final and is never replaced.
    operationPolicyPopulator.populate( operationPolicyManager );
    powerstorePapiHandlerPopulator.populate( mPapiHandlerProviderMap );
  }

  @Override
  public PapiHandlerProviderMap getHandlerFactory() {
    return mPapiHandlerProviderMap;
  }

  /**
   * Uses the commercial name of the POWERSTORE module name rather than MODULE_NAME, so log output
   * and getModuleName can differ.
   */
  public String getLoggerName() {
    return ModuleName.POWERSTORE.getCommercialName();
  }

  @Nonnull
  @Override
  public String getModuleName() {
    return MODULE_NAME;
  }

  @Override
  public void execZxLink(ZELinkStream stream, JSONObject request) throws Exception
  {
    // The action is read outside the try block, so a failure to read it is not logged by the catch
    // below.
    String action = request.getString("action");
    try
    {
      // Handlers are tried in order and only the first that matches runs, so if two handlers
      // accept the same action the earlier one wins. If none match, the method returns normally
      // without writing to the stream.
      if( mMailboxMoveHandlerStoreFile.match( action ) )
      {
        mMailboxMoveHandlerStoreFile.exec(stream, request);
      }
      else if( mMailboxMoveHandlerUpdateTable.match( action ) )
      {
        mMailboxMoveHandlerUpdateTable.exec(stream, request);
      }
      else if ( mMailboxMoveHandlerUpdateDriveTable.match(action) )
      {
        mMailboxMoveHandlerUpdateDriveTable.exec(stream, request);
      }
      else if ( mMailboxMoveHandlerUpdateChatTable.match(action) )
      {
        mMailboxMoveHandlerUpdateChatTable.exec(stream, request);
      }
      else if( mailboxMoveHandlerUpdateAuthTable.match(action) )
      {
        mailboxMoveHandlerUpdateAuthTable.exec(stream, request);
      }
      else if( mMailboxMoveHandlerUpdateLdap.match( action ) )
      {
        mMailboxMoveHandlerUpdateLdap.exec(stream, request);
      }
      else if( mGetAvailableSpace.match( action ) )
      {
        mGetAvailableSpace.exec(stream, request);
      }
      else if( mMailboxMoveHandlerStoreBackup.match( action ) )
      {
        mMailboxMoveHandlerStoreBackup.exec(stream, request);
      }
      else if( mMailboxMoveHandlerStoreChat.match( action ) )
      {
        mMailboxMoveHandlerStoreChat.exec(stream, request);
      }
      else if( mMailboxMoveHandlerStoreIndex.match( action ) )
      {
        mMailboxMoveHandlerStoreIndex.exec(stream, request);
      }
      else if( mMailboxMoveHandlerMarkMoved.match( action ) )
      {
        mMailboxMoveHandlerMarkMoved.exec(stream, request);
      }
    }
    catch ( Exception ex )
    {
      // Handler failures are logged as a warning with the full exception text, then rethrown
      // unchanged so the caller still sees the error.
      ZELog.powerstore.warn( ZEUtils.exceptionToString( ex ) );
      throw ex;
    }
  }

  @Override
  public void startServerMode() throws ZxError {
    // The module is started only when the server config enables powerstore on startup for the
    // local server; otherwise it stays off until started some other way.
    if(mServerConfig.isPowerstoreModuleEnabledOnStartup( mProvisioning.getLocalServer() ) )
    {
      mPowerstoreModuleStarter.start();
    }
  }

  /**
   * Console mode starts nothing.
   */
  public void startConsoleMode() throws ZxError {
  }

  @Override
  public void stop() throws ZxError {
    // Stopping only turns off the module switch; the indexer switch is not touched here.
    mModuleSwitches.getModuleSwitch().turnOff();
  }

  @Override
  public void licenseChanged() {
    // License changes are ignored while the module switch is off. While it is on, the indexer
    // switch follows the license: it is turned on if POWERSTORE is licensed and turned off if not.
    if( mModuleSwitches.getModuleSwitch().isOn() ) {
      if( mLicenseManager.getLicense().isModuleLicensed( ModuleName.POWERSTORE.toString() ) )
      {
        // A new notification object is made for each turnOn attempt.
        SwitchConditionNotification switchConditionNotification = new SwitchConditionNotification();
        try {
          mModuleSwitches.getIndexerManagerSwitch().turnOn( switchConditionNotification );
        }
        catch ( Service.ServiceStartException e )
        {
          // A failed indexer start is logged as critical and swallowed, so licenseChanged never
          // throws it to the caller.
          ZELog.powerstore.crit( ZEUtils.exceptionToString( e ) );
        }
      }
      else
      {
        mModuleSwitches.getIndexerManagerSwitch().turnOff();
      }
    }
  }

  @Override
  public boolean isEnabledOnMigMode() {
    // The module never runs in migration mode.
    return false;
  }

  @Override
  public void onBootComplete() {
  }

  public long getSpaceThreshold()
  {
    // Looked up on each call, for whichever server Provisioning reports as local at that moment.
    return mServerConfig.getPowerstoreSpaceThreshold( mProvisioning.getLocalServer() );
  }

  @Override
  public PapiHandlerProviderMap getHandlerProvider() {
    return mPapiHandlerProviderMap;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider() {
    return mModuleSwitches;
  }
}
