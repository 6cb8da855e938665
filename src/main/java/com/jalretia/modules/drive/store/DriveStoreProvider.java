/*
 * Resolves which store accessor holds Drive content: by volume id or name, by the volume recorded
 * for a node version, or by the configured primary and current secondary volumes. Lookup misses
 * become DriveStoreNotFoundError and SQL failures become DriveDbException, so callers deal only
 * with DriveError. A node with no recorded volume falls back to the primary store. The primary in
 * turn falls back to the current message volume when no Drive primary store is configured.
 */
package com.jalretia.modules.drive.store;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Optional;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.exceptions.DriveDbException;
import com.jalretia.modules.drive.exceptions.DriveError;
import com.jalretia.modules.drive.exceptions.DriveStoreNotFoundError;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;

import java.sql.SQLException;

import javax.annotation.Nullable;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.extension.StoreNotFoundException;

@Singleton
public class DriveStoreProvider
{
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final ServerConfig          mServerConfig;
  private final Server                mLocalServer;
  private final DriveStatements       mDriveStatements;
  private final VolumeManager         mVolumeManager;

  @Inject
  public DriveStoreProvider( StoreAccessorProvider storeAccessorProvider,
                             ConfigProvider configProvider,
                             Provisioning provisioning,
                             VolumeManager volumeManager,
                             DriveStatements driveStatements )
  {
    mStoreAccessorProvider = storeAccessorProvider;
    // Server config and the local server are fetched once here and reused by every getPrimary call
    // on this singleton.
    mServerConfig = configProvider.getServerConfig();
    mLocalServer = provisioning.getLocalServer();
    mDriveStatements = driveStatements;
    mVolumeManager = volumeManager;
  }

  public StoreAccessor get(String volumeId)
  throws DriveError
  {
    try
    {
      return mStoreAccessorProvider.get(volumeId);
    }
    catch ( StoreNotFoundException ex )
    {
      throw new DriveStoreNotFoundError(volumeId);
    }
  }

  public StoreAccessor getbyName(String name)
  throws DriveError
  {
    try
    {
      return mStoreAccessorProvider.getByName(name);
    }
    catch ( StoreNotFoundException ex )
    {
      throw new DriveStoreNotFoundError(name);
    }
  }

  /**
   * Same as the overload below, except the store query goes through the caller-supplied
   * connection.
   */
  public StoreAccessor get(DbHelper.DbConnection connection, DriveNodeId nodeId, Optional<Integer> version)
  throws DriveError
  {
    try
    {
      String volumeId = mDriveStatements.getStore(connection,nodeId.getOwner().getUuid(), nodeId.getUuid(), version);
      // Null or empty means no volume was stored for this node version, so the content is taken
      // from the primary store.
      if(volumeId == null || volumeId.isEmpty())
      {
        return getPrimary();
      }
      else
      {
        return get(volumeId);
      }
    }
    catch ( SQLException e )
    {
      throw new DriveDbException(e);
    }
  }

  public StoreAccessor get(DriveNodeId nodeId, Optional<Integer> version)
  throws DriveError
  {
    try
    {
      String volumeId = mDriveStatements.getStore(nodeId.getOwner().getUuid(), nodeId.getUuid(), version);
      if(volumeId == null || volumeId.isEmpty())
      {
        return getPrimary();
      }
      else
      {
        return get(volumeId);
      }
    }
    catch ( SQLException e )
    {
      throw new DriveDbException(e);
    }
  }

  public void deleteAllVersions(String uuid)
  {
  }

  public StoreAccessor getPrimary()
  throws DriveError
  {
    String storeId = mServerConfig.getDrivePrimaryStore(mLocalServer);
    if(storeId.isEmpty())
    {
      // An empty configured id means Drive has no primary store of its own, so the current message
      // volume from VolumeManager is used instead.
      return get(mVolumeManager.getCurrentMessageVolume().getId());
    }
    else
    {
      return get(storeId);
    }
  }

  @Nullable
  public StoreAccessor getSecondary()
  throws DriveError
  {
    StoreVolume secondary = mVolumeManager.getCurrentSecondaryMessageVolume();
    // Null is returned, not an error, when VolumeManager reports no current secondary volume,
    // hence the @Nullable.
    if(secondary == null)
      return null;
    else
      return get(secondary.getId());
  }
}
