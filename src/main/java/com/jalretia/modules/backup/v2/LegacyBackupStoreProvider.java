/*
 * Builds LegacyBackupStore instances and wraps them in BackupStoreAccessorImpl accessors. Each
 * buildStore overload fills in defaults and passes down: a path string becomes a BlockingFS rooted
 * at it, and that filesystem gets a new store with a fresh BackupStoreLockManager and the injected
 * collaborators. The blob writer depends on the path: a path matching the local server's
 * configured backup path reuses the injected writer, and any other path gets a
 * CustomBackupBlobWriter over its "items" child. Only the default store and its accessor are
 * cached, in two mutable fields that getDefaultStoreAccessor fills lazily and reset or
 * unregisterRemoteStore clear.
 */
package com.jalretia.modules.backup.v2;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.cluster.contracts.IClusterAccessor;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.lib.vfs.blockingfs.BlockingFS;
import com.jalretia.modules.backup.BackupBlobAccessorFactory;
import com.jalretia.modules.backup.v2.legacybackupstore.BackupBlobWriter;
import com.jalretia.modules.backup.v2.legacybackupstore.CustomBackupBlobWriter;
import com.jalretia.modules.backup.v2.legacybackupstore.CustomBackupBlobWriterFactory;
import com.jalretia.modules.backup.v2.legacybackupstore.LegacyBackupStore;
import com.jalretia.modules.backup.v2.legacybackupstore.LegacyBackupStoreMetadataExtractorFactory;
import com.jalretia.modules.backup.v2.legacybackupstore.LegacyBackupStoreMetadataExtractorFactoryImpl;
import com.jalretia.modules.backup.v2.legacybackupstore.LimitedMetadataReader;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.powerstore.FSFactory;
import com.jalretia.modules.powerstore.FileBlobStoreDescriptor;

import org.apache.commons.lang.StringUtils;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.lib.Clock;

/**
 * Guice binds one instance, so the cached default store and accessor are shared by every caller of
 * this provider.
 */
@Singleton
public class LegacyBackupStoreProvider
{
  private final ConfigAccessor       mConfigAccessor;
  private final LimitedMetadataReader mLimitedMetadataReader;
  /**
   * Cached default accessor, null until getDefaultStoreAccessor first runs and again after reset
   * or unregisterRemoteStore.
   */
  private       BackupStoreAccessor  mDefaultStoreAccessor;
  private final ActivityManager      mActivityManager;
  private final CustomBackupBlobWriterFactory mCustomBackupBlobWriterFactory;
  private final Clock                         mClock;
  /**
   * Cached default store, null until getDefaultStoreAccessor first runs and again after reset;
   * unregisterRemoteStore leaves it in place.
   */
  private       LegacyBackupStore            mDefaultStore;
  private final Provisioning         mProvisioning;
  /**
   * Read once at construction; the backup path and blobs volume are still looked up from it on
   * each call, for the current local server.
   */
  private final com.jalretia.lib.provisioning.ServerConfig mServerConfig;
  private final BackupBlobAccessorFactory mBackupBlobAccessorFactory;
  private final BackupBlobWriter     mBackupBlobWriter;
  private final SpaceThresholdProvider mSpaceThresholdProvider;
  private final ConfigProvider       mConfigProvider;
  private final FSFactory            mFsFactory;

  @Inject
  public LegacyBackupStoreProvider(
      final ConfigAccessor configAccessor,
      final BackupBlobAccessorFactory backupBlobAccessorFactory,
      final BackupBlobWriter backupBlobWriter,
      final LimitedMetadataReader limitedMetadataReader,
      final ActivityManager activityManager,
      final SpaceThresholdProvider spaceThresholdProvider,
      final Provisioning provisioning,
      final ConfigProvider configProvider,
      final FSFactory fsFactory,
      final CustomBackupBlobWriterFactory customBackupBlobWriterFactory,
      final Clock clock
  )
  {
    mBackupBlobAccessorFactory = backupBlobAccessorFactory;
    mBackupBlobWriter = backupBlobWriter;
    mSpaceThresholdProvider = spaceThresholdProvider;
    mConfigAccessor = configAccessor;
    mLimitedMetadataReader = limitedMetadataReader;
    mActivityManager = activityManager;
    mFsFactory = fsFactory;
    mCustomBackupBlobWriterFactory = customBackupBlobWriterFactory;
    mClock = clock;
    mProvisioning = provisioning;
    mServerConfig = configProvider.getServerConfig();
    mConfigProvider = configProvider;
  }

  /**
   * The next getDefaultStoreAccessor then rebuilds both objects from the current configuration.
   */
  public void reset()
  {
    mDefaultStore = null;
    mDefaultStoreAccessor = null;
  }

  /**
   * Public entry point: uses the injected space threshold provider, a new default metadata
   * extractor factory and an empty writeOnTheFly.
   */
  public LegacyBackupStore buildStore(
      final String backupPath,
      final BackupBlobWriter backupBlobWriter
  )
  {
    return buildStore(backupPath, backupBlobWriter, mSpaceThresholdProvider);
  }

  private LegacyBackupStore buildStore(
      final String backupPath,
      final BackupBlobWriter backupBlobWriter,
      final SpaceThresholdProvider spaceThresholdProvider
  )
  {
    return buildStore(
        backupPath,
        backupBlobWriter,
        spaceThresholdProvider,
        new LegacyBackupStoreMetadataExtractorFactoryImpl(),
        Optional.empty()
    );
  }

  /**
   * Used by buildDefaultStoreAccessorUsingWriteOnTheFly to pass Optional.of(true) while keeping
   * the other defaults.
   */
  private LegacyBackupStore buildStore(
      final String backupPath,
      final BackupBlobWriter backupBlobWriter,
      final Optional<Boolean> writeOnTheFly
  )
  {
    return buildStore(backupPath,
        backupBlobWriter,
        mSpaceThresholdProvider,
        new LegacyBackupStoreMetadataExtractorFactoryImpl(), writeOnTheFly
    );
  }


  /**
   * The BlockingFS rooted at backupPath becomes the store's metadata filesystem.
   */
  private LegacyBackupStore buildStore(
      final String backupPath,
      final BackupBlobWriter backupBlobWriter,
      final SpaceThresholdProvider spaceThresholdProvider,
      final LegacyBackupStoreMetadataExtractorFactory metadataExtractorFactory,
      final Optional<Boolean> writeOnTheFly
  )
  {
    final AbsolutePath absolutePath = new AbsolutePath( backupPath );
    final ZxVFS vfs = new BlockingFS( absolutePath );
    return buildStore(
        vfs,
        backupBlobWriter,
        spaceThresholdProvider,
        metadataExtractorFactory,
        writeOnTheFly
    );
  }

  private LegacyBackupStore buildStore(
      final ZxVFS metadataFs,
      final BackupBlobWriter backupBlobWriter,
      final SpaceThresholdProvider spaceThresholdProvider,
      final LegacyBackupStoreMetadataExtractorFactory metadataExtractorFactory,
      final Optional<Boolean> writeOnTheFly
  )
  {
    // Each store gets its own lock manager, so two stores built by separate calls do not share
    // locks, even for the same path.
    final BackupStoreLockManager backupStoreLockManager  = new BackupStoreLockManager();
    return new LegacyBackupStore(
        metadataFs,
        backupBlobWriter,
        mBackupBlobAccessorFactory,
        spaceThresholdProvider,
        mConfigAccessor,
        metadataExtractorFactory,
        backupStoreLockManager,
        mLimitedMetadataReader,
        mConfigProvider,
        writeOnTheFly,
        mProvisioning,
        mClock
    );
  }

  private BackupStoreAccessor buildAccessor(
      final String backupPath,
      final BackupBlobWriter blobWriter
  )
  {
    final LegacyBackupStore store = buildStore(backupPath, blobWriter);
    return buildAccessor(store);
  }

  private BackupStoreAccessor buildAccessor(
      final LegacyBackupStore store
  )
  {
    return new BackupStoreAccessorImpl( store, mActivityManager );
  }

  /**
   * Rebuilds the store when it is null or no longer passes isDefaultStore for its own name and
   * blobs VFS, for example after the configured path or blobs volume changed.
   */
  public BackupStoreAccessor getDefaultStoreAccessor()
  {
    // isDefaultStore returns false when reading the blobs volume throws ZxError, so in that case
    // the store is rebuilt on every call.
    if (mDefaultStore == null || !isDefaultStore( mDefaultStore.getName(), mDefaultStore.getBlobsVFS() ))
    {
      final Server localServer = mProvisioning.getLocalServer();
      mDefaultStore = buildStore( mServerConfig.getBackupPath( localServer ), mBackupBlobWriter );
    }
    // The accessor is checked separately, by its root path against the current store's blobs
    // volume, and is rebuilt on the cached default store.
    if (mDefaultStoreAccessor == null || !isDefaultStore(
        mDefaultStoreAccessor.getRoot().getPath().toString(),
        mDefaultStore.getBlobsVFS()
    ))
    {
      mDefaultStoreAccessor = buildAccessor( mDefaultStore );
    }
    return mDefaultStoreAccessor;
  }

  /**
   * The path decides the writer. For example, "/opt/backup/" against a configured "/opt/backup"
   * passes isDefaultPath and reuses the injected writer; any other path gets a custom writer over
   * backupPath/items.
   */
  public BackupStoreAccessor buildCustomStoreAccessor( final String backupPath ) throws ZxError
  {
    BackupBlobWriter blobWriter;
    if (isDefaultPath( backupPath ))
    {
      blobWriter = mBackupBlobWriter;
    }
    else
    {
      blobWriter = mCustomBackupBlobWriterFactory.create( mFsFactory.build(
          FileBlobStoreDescriptor.build( new AbsolutePath( backupPath ).addChild( "items" ) )
              .getContainer()
      ) );
    }

    return buildAccessor( backupPath, blobWriter );
  }

  /**
   * Always uses a custom writer over blobsVolume, even when backupPath is the default path.
   */
  public BackupStoreAccessor buildCustomStoreAccessor( String backupPath, ZxVFS blobsVolume )
  {
    final BackupBlobWriter backupBlobWriter = mCustomBackupBlobWriterFactory.create( blobsVolume );
    return buildAccessor( backupPath, backupBlobWriter );
  }

  /**
   * Skips the cache: each call builds a new store for the configured path with writeOnTheFly set
   * to true, and mDefaultStore is left unchanged.
   */
  public BackupStoreAccessor buildDefaultStoreAccessorUsingWriteOnTheFly()
  {
    final Server localServer = mProvisioning.getLocalServer();
    final LegacyBackupStore store = buildStore(
        mServerConfig.getBackupPath( localServer ),
        mBackupBlobWriter,
        Optional.of( true )
    );
    return buildAccessor( store );
  }

  /**
   * Picks the writer like the single-argument overload, but the store checks space with the
   * caller's provider.
   */
  public BackupStoreAccessor buildCustomStoreAccessor(
      final String backupPath,
      final SpaceThresholdProvider spaceThresholdProvider
  ) throws ZxError
  {
    BackupBlobWriter blobWriter;
    if (isDefaultPath( backupPath ))
    {
      blobWriter = mBackupBlobWriter;
    }
    else
    {
      blobWriter = mCustomBackupBlobWriterFactory.create( mFsFactory.build(


          FileBlobStoreDescriptor.build( new AbsolutePath( backupPath ).addChild( "items" ) )
              .getContainer()
      ) );
    }
    final LegacyBackupStore store = buildStore( backupPath, blobWriter, spaceThresholdProvider );
    return buildAccessor( store );
  }

  /**
   * Removes one trailing "/" from each side and compares without regard to case, so "/Opt/Backup/"
   * matches "/opt/backup". backupPath must be non-null, because removeEnd returns null for null
   * input and equalsIgnoreCase is then called on it.
   */
  public boolean isDefaultPath( final String backupPath )
  {
    return StringUtils
        .removeEnd( backupPath, "/" )
        .equalsIgnoreCase( StringUtils.removeEnd(
            mServerConfig.getBackupPath( mProvisioning.getLocalServer() ),
            "/"
        ) );
  }


  /**
   * Picks the writer like the single-argument overload, but the store uses the caller's metadata
   * extractor factory.
   */
  public BackupStoreAccessor buildCustomStoreAccessor(
      final String backupPath,
      final LegacyBackupStoreMetadataExtractorFactory metadataExtractorFactory
  ) throws ZxError
  {
    BackupBlobWriter blobWriter;
    if (isDefaultPath( backupPath ))
    {
      blobWriter = mBackupBlobWriter;
    }
    else
    {
      blobWriter = mCustomBackupBlobWriterFactory.create( mFsFactory.build(


          FileBlobStoreDescriptor.build( new AbsolutePath( backupPath ).addChild( "items" ) )
              .getContainer()
      ) );
    }
    final LegacyBackupStore store = buildStore(
        backupPath,
        blobWriter,
        mSpaceThresholdProvider,
        metadataExtractorFactory,
        Optional.empty()
    );
    return buildAccessor( store );
  }

  /**
   * Metadata and blobs both come from the caller's filesystems, so the injected writer is never
   * used here.
   */
  public BackupStoreAccessor buildCustomStoreAccessor( ZxVFS backupPath, ZxVFS blobsFS )
  {
    final CustomBackupBlobWriter blobWriter = mCustomBackupBlobWriterFactory.create( blobsFS );
    final LegacyBackupStore store = buildStore(
        backupPath,
        blobWriter,
        mSpaceThresholdProvider,
        new LegacyBackupStoreMetadataExtractorFactoryImpl(), Optional.empty()
    );
    return buildAccessor( store );
  }

  /**
   * Unlike isDefaultPath, this comparison is case-sensitive and does not look at the blobs volume.
   * "/opt/backup/" equals "/opt/backup", but "/OPT/backup" does not.
   */
  public boolean isDefaultStore(
      final String backupPath
  )
  {
    return mServerConfig
        .getBackupPath( mProvisioning.getLocalServer() ).replaceFirst("/$","")
        .equals( backupPath.replaceFirst("/$","") );
  }

  /**
   * True only when the path passes isDefaultPath and the configured blobs volume equals
   * fileBlobStoreVFS; a ZxError while reading the configuration counts as false.
   */
  public boolean isDefaultStore( final String backupPath, final ZxVFS fileBlobStoreVFS )
  {
    final Server localServer = mProvisioning.getLocalServer();
    try
    {
      return isDefaultPath( backupPath )
          && mServerConfig.getBackupBlobsVolume( localServer ).equals( fileBlobStoreVFS );
    }
    catch( final ZxError zxError )
    {
      return false;
    }
  }

  /**
   * Returns the cached default accessor or a new accessor that writes blobs into
   * backupBlobsStoreVFS; custom accessors are not cached.
   */
  public BackupStoreAccessor get( final String store, final ZxVFS backupBlobsStoreVFS )
      throws ZxError
  {
    if (isDefaultStore( store, backupBlobsStoreVFS ))
    {
      return getDefaultStoreAccessor();
    }
    else
    {
      return buildCustomStoreAccessor( store, backupBlobsStoreVFS );
    }
  }

  public void registerRemoteStore( IClusterAccessor clusterAccessor )
  {
  }

  /**
   * The cached store stays, so the next getDefaultStoreAccessor wraps it in a new accessor.
   */
  public void unregisterRemoteStore()
  {
    mDefaultStoreAccessor = null;
  }
}
