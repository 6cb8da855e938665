/*
 * Streams blob records for one volume, limited to the given owner ids, and turns each database row
 * container into a blob info bound to the given store. The query is deferred until the first
 * hasNext, so next must not be called before hasNext has run once. forEachRemaining drains the
 * rows and then calls closeQuietly.
 */
package com.jalretia.modules.drive;

import com.jalretia.lib.CloseableIterator;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.modules.drive.server.DriveStatements;
import com.jalretia.modules.powerstore.BlobInfoFromDb;
import com.jalretia.modules.powerstore.DriveBlobInfoFromDb;
import com.jalretia.modules.powerstore.StoreAccessor;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Consumer;

public class DriveBlobsIterator implements CloseableIterator<BlobInfoFromDb>
{
  private final DriveStatements mDriveStatements;
  private final String mVolumeId;
  private final StoreAccessor mDriveStore;
  private final Collection<String> mOwnerIds;
  /**
   * close acts only when a connection is actually held here.
   */
  private Optional<DbHelper.DbConnection> mDbConnection = Optional.empty();
  private Iterator<Container> mRevisionContainerIterator;
  private boolean initialized = false;

  public DriveBlobsIterator(
    DriveStatements driveStatements,
    String volumeId,
    StoreAccessor driveStore,
    Collection<String> ownerIds
  )
  {
    mDriveStatements = driveStatements;
    mVolumeId = volumeId;
    mDriveStore = driveStore;
    mOwnerIds = ownerIds;
  }
  @Override
  public void close() throws Exception
  {
    if (mDbConnection.hasValue()) {
      mDbConnection.getValue().close();
    }
  }

  @Override
  public boolean hasNext()
  {
    // The first call runs the query and caches its iterator; later calls only ask that iterator.
    if (!initialized) {
      mRevisionContainerIterator = geRevisionContainers();
      initialized = true;
    }
    return mRevisionContainerIterator.hasNext();
  }

  @Override
  public BlobInfoFromDb next()
  {
    return DriveBlobInfoFromDb.fromContainer(mRevisionContainerIterator.next(), mDriveStore);
  }

  private Iterator<Container> geRevisionContainers(
  )
  {
    try {
      return mDriveStatements.volumeBlobsIterator(
        mVolumeId,
        mOwnerIds
      );
    }
    catch (SQLException e) {
      // SQLException is checked and hasNext cannot throw it, so it is wrapped in an unchecked
      // exception with the original kept as the cause.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void forEachRemaining(Consumer<? super BlobInfoFromDb> action)
  {
    Objects.requireNonNull(action);
    while (hasNext()) {
      action.accept(next());
    }
    closeQuietly();
  }
}
