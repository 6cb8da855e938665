/*
 * Registers the config module's API handlers under their request names in a
 * PapiHandlerProviderMap. The constructor receives ready handlers by injection and builds six
 * ConfigCommandHandler instances from the factory, one per ConfigType, so each keeps its own bound
 * type. populate first adds the module's common handlers, then maps each name to a handler.
 * Several names share one instance, because a ConfigCommandHandler chooses its action from the
 * request's command parameter and not from the name the request used.
 */
package com.jalretia.modules.config.papi;

import com.google.inject.Inject;
import com.jalretia.lib.CommonPapiHandlerPopulatorFactory;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.modules.config.papi.dump.DumpAccountConfigHandler;
import com.jalretia.modules.config.papi.dump.DumpCosConfigHandler;
import com.jalretia.modules.config.papi.dump.DumpDomainConfigHandler;
import com.jalretia.modules.config.papi.dump.DumpGlobalConfigHandler;
import com.jalretia.modules.config.papi.dump.DumpServerConfigHandler;
import com.jalretia.modules.config.services.ConfigModuleSwitches;

/**
 * Holds one instance of each handler; populate hands these same objects to the map rather than
 * creating new ones.
 */
public class ConfigPapiHandlerPopulatorImpl implements ConfigPapiHandlerPopulator
{
  /**
   * Builds the shared handler set that is registered before the module-specific ones.
   */
  private final CommonPapiHandlerPopulatorFactory mCommonPapiHandlerPopulatorFactory;
  /**
   * Passed with the module name to the common factory; nothing else here uses it.
   */
  private final ConfigModuleSwitches              mModuleSwitches;

  private final GetConfigurationHandler mGetConfigurationHandler;
  private final SetConfigurationHandler mSetConfigurationHandler;
  /**
   * Six command handlers that differ only in the ConfigType each was created with.
   */
  private final ConfigCommandHandler mAccountConfigCommandHandler;
  private final ConfigCommandHandler mDistributionListConfigCommandHandler;
  private final ConfigCommandHandler mDomainConfigCommandHandler;
  private final ConfigCommandHandler mCosConfigCommandHandler;
  private final ConfigCommandHandler mGlobalConfigCommandHandler;
  private final InfoConfigCommandHandler mInfoConfigCommandHandler;
  private final AddElementToCollectionAttributeHandler mAddElementToCollectionAttributeHandler;
  private final RemoveElementFromCollectionAttributeHandler mRemoveElementFromCollectionAttributeHandler;
  private final EditElementInCollectionAttributeHandler mEditElementInCollectionAttributeHandler;
  private final ConfigCommandHandler mServerConfigCommandHandler;
  private final CleanConfigHandler mCleanConfigHandler;
  private final ConfigStatusHandler mConfigStatusHandler;
  private final DumpAccountConfigHandler dumpAccountConfigHandler;
  private final DumpCosConfigHandler dumpCosConfigHandler;
  private final DumpDomainConfigHandler dumpDomainConfigHandler;
  private final DumpGlobalConfigHandler dumpGlobalConfigHandler;
  private final DumpServerConfigHandler dumpServerConfigHandler;
  private final PrintLocksHandler printLocksHandler;

  /**
   * The factory parameter is used only here, to build the six typed command handlers, and is not
   * kept in a field; every other argument is stored as given.
   */
  @Inject
  public ConfigPapiHandlerPopulatorImpl( CommonPapiHandlerPopulatorFactory commonPapiHandlerPopulatorFactory,
                                         ConfigModuleSwitches mobileModuleSwitches,
                                         ConfigCommandHandlerProvider configCommandHandlerProvider,
                                         GetConfigurationHandler getConfigurationHandler,
                                         SetConfigurationHandler setConfigurationHandler,
                                         InfoConfigCommandHandler infoConfigCommandHandler,
                                         AddElementToCollectionAttributeHandler addElementToCollectionAttributeHandler,
                                         RemoveElementFromCollectionAttributeHandler removeElementFromCollectionAttributeHandler,
                                         EditElementInCollectionAttributeHandler editElementInCollectionAttributeHandler,
                                         CleanConfigHandler cleanConfigHandler,
                                         ConfigStatusHandler configStatusHandler,
                                         DumpAccountConfigHandler dumpAccountConfigHandler,
                                         DumpCosConfigHandler dumpCosConfigHandler,
                                         DumpDomainConfigHandler dumpDomainConfigHandler,
                                         DumpGlobalConfigHandler dumpGlobalConfigHandler,
                                         DumpServerConfigHandler dumpServerConfigHandler,
                                         PrintLocksHandler printLocksHandler )
  {
    mCommonPapiHandlerPopulatorFactory = commonPapiHandlerPopulatorFactory;
    mModuleSwitches = mobileModuleSwitches;
    mGetConfigurationHandler = getConfigurationHandler;
    mSetConfigurationHandler = setConfigurationHandler;
    mCleanConfigHandler = cleanConfigHandler;
    // Each create call yields a separate handler bound to one type, so account, domain and the
    // rest never share a ConfigType.
    mAccountConfigCommandHandler = configCommandHandlerProvider.create( ConfigType.account );
    mDistributionListConfigCommandHandler = configCommandHandlerProvider.create( ConfigType.distributionList );
    mDomainConfigCommandHandler = configCommandHandlerProvider.create( ConfigType.domain );
    mCosConfigCommandHandler = configCommandHandlerProvider.create( ConfigType.cos );
    mServerConfigCommandHandler = configCommandHandlerProvider.create( ConfigType.server );
    mGlobalConfigCommandHandler = configCommandHandlerProvider.create( ConfigType.global );
    mInfoConfigCommandHandler = infoConfigCommandHandler;
    mAddElementToCollectionAttributeHandler = addElementToCollectionAttributeHandler;
    mRemoveElementFromCollectionAttributeHandler = removeElementFromCollectionAttributeHandler;
    mEditElementInCollectionAttributeHandler = editElementInCollectionAttributeHandler;
    mConfigStatusHandler = configStatusHandler;
    this.dumpAccountConfigHandler = dumpAccountConfigHandler;
    this.dumpCosConfigHandler = dumpCosConfigHandler;
    this.dumpDomainConfigHandler = dumpDomainConfigHandler;
    this.dumpGlobalConfigHandler = dumpGlobalConfigHandler;
    this.dumpServerConfigHandler = dumpServerConfigHandler;
    this.printLocksHandler = printLocksHandler;
  }

  /**
   * Registers the common set first and the named handlers after it, in one pass over the fields.
   */
  @Override
  public void populate( PapiHandlerProviderMap papiHandlerProviderMap )
  {
    // The common handlers come from a factory given ModuleName.CONFIG and the module switches.
    papiHandlerProviderMap.populate( mCommonPapiHandlerPopulatorFactory.create( ModuleName.CONFIG, mModuleSwitches ) );
    // Whole-configuration get and set handlers, separate from the per-object command handlers
    // below.
    papiHandlerProviderMap.put( "getConfiguration", mGetConfigurationHandler );
    papiHandlerProviderMap.put( "setConfiguration", mSetConfigurationHandler );
    // Plain keys for the per-type command handlers; the request's command parameter picks get,
    // set, add, remove, unset or empty.
    papiHandlerProviderMap.put( "account", mAccountConfigCommandHandler );
    // The distribution-list handler is registered only under this key, with none of the get_, set_
    // or unset_ names below.
    papiHandlerProviderMap.put( "distributionList", mDistributionListConfigCommandHandler );
    papiHandlerProviderMap.put( "cos", mCosConfigCommandHandler );
    papiHandlerProviderMap.put( "domain", mDomainConfigCommandHandler );
    papiHandlerProviderMap.put( "server", mServerConfigCommandHandler );
    papiHandlerProviderMap.put( "global", mGlobalConfigCommandHandler );
    papiHandlerProviderMap.put( "info", mInfoConfigCommandHandler );
    // Collection element handlers. Adding checks that the attribute is a collection and converts
    // the value as one element.
    papiHandlerProviderMap.put( "addToAttribute", mAddElementToCollectionAttributeHandler );
    papiHandlerProviderMap.put( "removeFromAttribute", mRemoveElementFromCollectionAttributeHandler );
    papiHandlerProviderMap.put( "editAttributeElement", mEditElementInCollectionAttributeHandler );
    // Queues a clean operation and answers with its id.
    papiHandlerProviderMap.put( "clean", mCleanConfigHandler );
    papiHandlerProviderMap.put( "status", mConfigStatusHandler );
    // One dump handler per object kind, each with its own class.
    papiHandlerProviderMap.put( "dump_account_config", dumpAccountConfigHandler );
    papiHandlerProviderMap.put( "dump_cos_config", dumpCosConfigHandler );
    papiHandlerProviderMap.put( "dump_domain_config", dumpDomainConfigHandler );
    papiHandlerProviderMap.put( "dump_global_config", dumpGlobalConfigHandler );
    papiHandlerProviderMap.put( "dump_server_config", dumpServerConfigHandler );
    // These names reuse the instances behind the plain keys. A request that reaches
    // get_account_config still runs whatever its command parameter says, since the handler reads
    // its action only from that parameter.
    papiHandlerProviderMap.put( "get_account_config", mAccountConfigCommandHandler );
    papiHandlerProviderMap.put( "get_cos_config", mCosConfigCommandHandler );
    papiHandlerProviderMap.put( "get_domain_config", mDomainConfigCommandHandler );
    papiHandlerProviderMap.put( "get_global_config", mGlobalConfigCommandHandler );
    papiHandlerProviderMap.put( "get_server_config", mServerConfigCommandHandler );
    // The same instances again; the set_ prefix alone does not make the command a set.
    papiHandlerProviderMap.put( "set_account_config", mAccountConfigCommandHandler );
    papiHandlerProviderMap.put( "set_cos_config", mCosConfigCommandHandler );
    papiHandlerProviderMap.put( "set_domain_config", mDomainConfigCommandHandler );
    papiHandlerProviderMap.put( "set_global_config", mGlobalConfigCommandHandler );
    papiHandlerProviderMap.put( "set_server_config", mServerConfigCommandHandler );
    // The same instances once more, for the unset_ names.
    papiHandlerProviderMap.put( "unset_account_config", mAccountConfigCommandHandler );
    papiHandlerProviderMap.put( "unset_cos_config", mCosConfigCommandHandler );
    papiHandlerProviderMap.put( "unset_domain_config", mDomainConfigCommandHandler );
    papiHandlerProviderMap.put( "unset_global_config", mGlobalConfigCommandHandler );
    papiHandlerProviderMap.put( "unset_server_config", mServerConfigCommandHandler );
    // The lock-printing handler, the final entry, has no typed variants.
    papiHandlerProviderMap.put( "printLocks", printLocksHandler );
  }
}
