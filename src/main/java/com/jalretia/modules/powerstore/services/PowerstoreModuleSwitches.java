/*
 * Builds the powerstore service switches once, in the constructor, from injected services; three
 * of them are kept and exposed, and two of those are also children of the module aggregator. Each
 * anonymous Service registers with a shared host object in start, the store manager or the config
 * listener manager, and undoes the same registrations in stop. Other services are passed to
 * SimpleServiceSwitch directly, except the local store cache, which is adapted by a small Service
 * of its own. Since the switches are fixed at construction, the stores and listeners they handle
 * are read only when a switch starts.
 */
package com.jalretia.modules.powerstore.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.s3.S3CacheableStoreBuilderFactory;
import com.jalretia.lib.s3.S3StoreDescriptor;
import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchAggregator;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.SimpleServiceSwitch;
import com.jalretia.lib.switches.UnnecessaryServiceSwitch;
import com.jalretia.modules.config.ConfigListenerManager;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.CacheableStoreBuilderFactory;
import com.jalretia.modules.powerstore.LocalStoreCacheImpl;
import com.jalretia.modules.powerstore.MoveOperationService;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.jalretia.modules.powerstore.index.ProxyCachedHandler;
import com.jalretia.modules.powerstore.index.listener.ArchivesParsingEnabledStatusSwitchListener;
import com.jalretia.modules.powerstore.index.listener.CacheMaxSizeConfigListener;
import com.jalretia.modules.powerstore.index.listener.CachingThresholdConfigListener;
import com.jalretia.modules.powerstore.index.listener.ContentExtractorAttributeListener;
import com.jalretia.modules.powerstore.index.listener.MicrosoftParsingEnabledStatusSwitchListener;
import com.jalretia.modules.powerstore.index.listener.ODFParsingEnabledStatusSwitchListener;
import com.jalretia.modules.powerstore.index.listener.PdfParsingEnabledStatusSwitchListener;
import com.jalretia.modules.powerstore.index.listener.RtfParsingEnabledStatusSwitchListener;
import com.jalretia.modules.powerstore.listeners.PowerstoreAttributesListener;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteService;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.StoreManager;

/**
 * The switches of the powerstore services, all under one "module" switch. First the volumes kept
 * on object stores are handed to the host's store manager, so their blobs can be reached; then the
 * local store cache, the bulk deletes, the scheduled HSM moves, the watch on the move start time,
 * and the content extraction used by indexing with the watches on its settings.
 */
@Singleton
public class PowerstoreModuleSwitches implements ServiceSwitchProvider
{
  /**
   * Parent of every service switch, including the two kept separately below.
   */
  private final ServiceSwitch mModuleSwitch;
  /**
   * Reachable both inside the module aggregator and on its own through its getter and getSwitches.
   */
  private final ServiceSwitch mOverrideZimbraStoreManagerSwitch;
  private final ServiceSwitch mIndexerManagerSwitch;

  @Inject
  public PowerstoreModuleSwitches(
    final Provisioning provisioning,
    final ConfigProvider configProvider,
    final AttributeList attributeList,
    final StoreManager storeManager,
    final CacheableStoreBuilderFactory cacheableStoreBuilderFactory,
    final S3CacheableStoreBuilderFactory s3CacheableStoreBuilderFactory,
    final LocalStoreCacheImpl localStoreCache,
    final BulkDeleteService bulkDeleteService,
    final MoveOperationService moveOperationService,
    final PowerstoreAttributesListener powerstoreAttributesListener,
    final ConfigListenerManager configListenerManager,
    final ProxyCachedHandler proxyCachedHandler,
    final PdfParsingEnabledStatusSwitchListener pdfListener,
    final ODFParsingEnabledStatusSwitchListener odfListener,
    final MicrosoftParsingEnabledStatusSwitchListener microsoftListener,
    final ArchivesParsingEnabledStatusSwitchListener archivesListener,
    final RtfParsingEnabledStatusSwitchListener rtfListener,
    final CacheMaxSizeConfigListener cacheMaxSizeListener,
    final CachingThresholdConfigListener cachingThresholdListener,
    final ContentExtractorAttributeListener contentExtractorListener
  )
  {
    final ServerConfig serverConfig = configProvider.getServerConfig();

    mOverrideZimbraStoreManagerSwitch = new MandatoryServiceSwitch(new SimpleServiceSwitch("store-manager", new Service()
    {
      // Volume ids registered by the last start; stop unregisters exactly these and then empties
      // the list for the next start.
      private final List<String> mRegistered = new ArrayList<>();

      @Override
      public void start() throws ServiceStartException
      {
        Server localServer = provisioning.getLocalServer();
        // A store is registered under its volume id only if it has one and is not of type LOCAL;
        // other stores in this list are skipped.
        for (StoreDescriptor store : serverConfig.getStores(localServer))
        {
          if (store.hasVolumeId() && store.getType() != StoreType.LOCAL)
          {
            storeManager.register(cacheableStoreBuilderFactory.create(store), store.getVolumeId());
            // If a later register call throws, the ids already added stay here, so stop still
            // unregisters them.
            mRegistered.add(store.getVolumeId());
          }
        }
        // S3 stores come from their own list and builder factory; each one with a volume id is
        // registered, with no type check.
        for (S3StoreDescriptor store : serverConfig.getS3Stores(localServer))
        {
          if (store.hasVolumeId())
          {
            storeManager.register(s3CacheableStoreBuilderFactory.create(store), store.getVolumeId());
            mRegistered.add(store.getVolumeId());
          }
        }
      }

      @Override
      public void stop()
      {
        // Unregisters in the order of registration.
        for (String volumeId : mRegistered)
        {
          storeManager.unregister(volumeId);
        }
        mRegistered.clear();
      }
    }));

    mIndexerManagerSwitch = new UnnecessaryServiceSwitch(new SimpleServiceSwitch("indexer-manager", new Service()
    {
      @Override
      public void start() throws ServiceStartException
      {
        // init runs before any listener is attached, and stop clears the cache only after every
        // listener is detached.
        proxyCachedHandler.init();
        // Each listener is bound to a single attribute: five parsing switches, two indexer cache
        // settings and the content extraction endpoints.
        configListenerManager.registerOnAttribute(pdfListener, Collections.singleton(attributeList.pdfParsingEnabled));
        configListenerManager.registerOnAttribute(odfListener, Collections.singleton(attributeList.odfParsingEnabled));
        configListenerManager.registerOnAttribute(microsoftListener, Collections.singleton(attributeList.microsoftParsingEnabled));
        configListenerManager.registerOnAttribute(archivesListener, Collections.singleton(attributeList.archivesParsingEnabled));
        configListenerManager.registerOnAttribute(rtfListener, Collections.singleton(attributeList.rtfParsingEnabled));
        configListenerManager.registerOnAttribute(cacheMaxSizeListener, Collections.singleton(attributeList.indexerCacheMaxSize));
        configListenerManager.registerOnAttribute(cachingThresholdListener, Collections.singleton(attributeList.indexerCachingThreshold));
        configListenerManager.registerOnAttribute(contentExtractorListener, Collections.singleton(attributeList.contentExtractionEndpoints));
      }

      @Override
      public void stop()
      {
        // Detaches the same eight listeners that start attached.
        configListenerManager.unregister(pdfListener);
        configListenerManager.unregister(odfListener);
        configListenerManager.unregister(microsoftListener);
        configListenerManager.unregister(archivesListener);
        configListenerManager.unregister(rtfListener);
        configListenerManager.unregister(cacheMaxSizeListener);
        configListenerManager.unregister(cachingThresholdListener);
        configListenerManager.unregister(contentExtractorListener);
        proxyCachedHandler.clearCache();
      }
    }));

    // Children in the order given: store-manager, local-store-cache, bulk-delete, move-scheduler,
    // attributes-listener, indexer-manager.
    mModuleSwitch = new ServiceSwitchAggregator(
      "module",
      mOverrideZimbraStoreManagerSwitch,
      new MandatoryServiceSwitch(new SimpleServiceSwitch("local-store-cache", new Service()
      {
        @Override
        public void start() throws ServiceStartException
        {
          localStoreCache.start();
        }

        @Override
        public void stop()
        {
          localStoreCache.stop();
        }
      })),
      new UnnecessaryServiceSwitch(new SimpleServiceSwitch("bulk-delete", bulkDeleteService)),
      new UnnecessaryServiceSwitch(new SimpleServiceSwitch("move-scheduler", moveOperationService)),
      new UnnecessaryServiceSwitch(new SimpleServiceSwitch("attributes-listener", powerstoreAttributesListener)),
      mIndexerManagerSwitch
    );
  }

  /**
   * The switch that hands the object-store volumes to the host's store manager.
   */
  public ServiceSwitch getOverrideZimbraStoreManagerSwitch()
  {
    return mOverrideZimbraStoreManagerSwitch;
  }

  /**
   * The switch of the content extraction used by indexing.
   */
  public ServiceSwitch getIndexerManagerSwitch()
  {
    return mIndexerManagerSwitch;
  }

  @Override
  public ServiceSwitch getModuleSwitch()
  {
    return mModuleSwitch;
  }

  @Override
  public ModuleName getModuleName()
  {
    return ModuleName.POWERSTORE;
  }

  @Override
  public List<ServiceSwitch> getSwitches()
  {
    // The store-manager and indexer-manager switches appear here as well as inside the module
    // switch.
    return Arrays.asList(mModuleSwitch, mOverrideZimbraStoreManagerSwitch, mIndexerManagerSwitch);
  }
}
