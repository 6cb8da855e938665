/*
 * Loads object-store descriptors from the JSON file at /volumes_settings when the service starts
 * and holds them for readers such as SystemConfig. start reads the file through FSProvider, turns
 * each entry into a descriptor chosen by its storeType, and appends it to one list that getStores
 * hands out directly. stop does nothing, so the list outlives the service.
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerList;
import com.jalretia.lib.JSONReader;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.s3.NewS3StoreDescriptor;
import com.jalretia.lib.s3.S3CompatibleStoreDescriptor;
import com.jalretia.lib.s3.S3StoreAccessorFactory;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.GenericStoreDescriptor;
import com.jalretia.lib.vfs.openio.OpenIOStoreDescriptor;
import com.jalretia.lib.vfs.swift.SwiftStoreDescriptor;
import com.jalretia.modules.powerstore.CacheableStoreBuilderFactory;
import com.jalretia.modules.powerstore.StoreDescriptor;
import com.tordara.jalretia.modules.powerstore.StoreType;
import com.jalretia.utils.FSProvider;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.StoreManager;

@Singleton
public class SystemConfigAccessor implements Service
{
  private static final String VOLUMES_SETTINGS = "/volumes_settings";
  private final JSONReader                                mJsonReader;
  private final CacheableStoreBuilderFactory mCacheableStoreBuilderFactory;
  private final S3StoreAccessorFactory       mS3StoreAccessorFactory;
  private final FSProvider                   mFsProvider;
  private final StoreManager                 mStoreManager;
  /**
   * Filled only by start; callers of getStores see and share this same mutable list.
   */
  private final List< StoreDescriptor >      mStores;

  @Inject
  public SystemConfigAccessor(
      FSProvider fsProvider,
      StoreManager storeManager,
      JSONReader jsonReader,
      CacheableStoreBuilderFactory cacheableStoreBuilderFactory,
      S3StoreAccessorFactory s3StoreAccessorFactory
  )
  {
    mFsProvider = fsProvider;
    mStoreManager = storeManager;
    mJsonReader = jsonReader;
    mCacheableStoreBuilderFactory = cacheableStoreBuilderFactory;
    mS3StoreAccessorFactory = s3StoreAccessorFactory;

    mStores = new ArrayList<>();
  }

  public List<StoreDescriptor> getStores()
  {
    return mStores;
  }

  @Override
  public void start() throws ServiceStartException
  {
    try
    {
      // The result is cast to a list of containers; a different shape throws and aborts start.
      ContainerList<Container> settings = (ContainerList<Container>) mJsonReader.read(
          mFsProvider.getFile( new AbsolutePath( VOLUMES_SETTINGS ) ) ).syncAndGet();

      for(Container container: settings)
      {
        StoreDescriptor storeDescriptor = null;
        if( container.has( "storeType" ) )
        {
          StoreType storeType = StoreType.fromString( container.getString( "storeType" ) );
          // Each case picks the descriptor class for that store type. The S3-compatible vendors
          // share one class and are told apart by the storeType passed in.
          switch( storeType )
          {
            case OPENIO:
              storeDescriptor = OpenIOStoreDescriptor.fromContainer( container );
              break;
            case SWIFT:
              storeDescriptor = SwiftStoreDescriptor.fromContainer( container );
              break;
            case S3:
              storeDescriptor = NewS3StoreDescriptor.fromContainer( container );
              break;
            case EMC:
            case SCALITY_S3:
            case CLOUDIAN:
            case CEPH:
            case YANDEX:
            case ALIBABA:
            case MINIO:
            case CUSTOM_S3:
              storeDescriptor = S3CompatibleStoreDescriptor.fromContainer( container, storeType );
              break;
            case SPROXYD:
              storeDescriptor = GenericStoreDescriptor.fromContainer( container );
              break;
            // Local stores are logged and skipped. Any type without a case also leaves the
            // descriptor null and is dropped.
            case LOCAL:
              ZELog.powerstore.warn( "Cannot add unsupported store " + container.getString( "storeType" ) );
              break;
          }
        }
        else
        {
          // No store type: settings are read as S3
          storeDescriptor = new NewS3StoreDescriptor( container );
        }

        // Entries added before a later failure stay in the list even though start then throws.
        if( storeDescriptor != null )
        {
          mStores.add( storeDescriptor );
        }
      }

    }
    catch( Throwable t )
    {
      // Any throwable, even from a single bad entry, becomes a ServiceStartException and ends the
      // loop.
      throw new ServiceStartException( "Cannot load system config", t );
    }
  }

  /**
   * Nothing is released; loaded stores remain available after stop.
   */
  @Override
  public void stop()
  {
  }
}
