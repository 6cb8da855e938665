/*
 * Adds each account's drive usage to its mailbox quota and caches that size per account. On a
 * cache miss, getAdditionalQuota reads the size from the drive database. Drive events for new or
 * deleted content drop the owner's cached entry, so the next quota query reads the size again.
 * start registers the service as quota provider and then as drive observer, and stop undoes both
 * in reverse order.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveShareTarget;
import com.jalretia.modules.drive.server.DriveEventType;
import com.jalretia.modules.drive.server.DriveObserver;
import com.jalretia.modules.drive.server.DriveObserverManager;
import com.jalretia.modules.drive.server.DriveStatements;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openzal.zal.AdditionalQuotaProvider;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;

@Singleton
public class DriveQuotaProviderService
  implements Service, AdditionalQuotaProvider, DriveObserver
{
  private final MailboxManager                  mMailboxManager;
  private final DriveStatements                 mDriveStatements;
  private final DriveObserverManager            mDriveObserverManager;
  /**
   * Drive size per account id. Entries are removed when content changes and refilled on demand.
   */
  private final Map<String, Long> mCache;

  @Inject
  public DriveQuotaProviderService(
    MailboxManager mailboxManager,
    DriveStatements driveStatements,
    DriveObserverManager driveObserverManager
  )
  {
    mMailboxManager = mailboxManager;
    mDriveStatements = driveStatements;
    mDriveObserverManager = driveObserverManager;
    mCache = new ConcurrentHashMap<String, Long>();
  }

  @Override
  public void start()
    throws ServiceStartException
  {
    mMailboxManager.registerAdditionalQuotaProvider( this );
    mDriveObserverManager.registerObserver( this );
  }

  @Override
  public void stop()
  {
    mDriveObserverManager.unregisterObserver( this );
    mMailboxManager.removeAdditionalQuotaProvider( this );
  }

  @Override
  public long getAdditionalQuota( Mailbox mailbox )
  {
    long size;
    Long sizeCached = mCache.get( mailbox.getAccountId() );
    if( sizeCached == null )
    {
      try
      {
        size = mDriveStatements.getSize( mailbox.getAccountId() );
      }
      catch( SQLException e )
      {
        ZELog.drive.warn( ZEUtils.exceptionToString(e) );
        // A failed query counts as zero extra quota and caches nothing, so the next call queries
        // the database again.
        return 0;
      }
      mCache.put( mailbox.getAccountId(), size );
    }
    else
    {
      size = sizeCached;
    }
    return size;
  }

  @Override
  public void onNodeEvent(
    Optional<DriveNodeId> nodeId,
    Iterator<DriveShareTarget> users,
    Container container,
    DriveEventType type,
    Optional<DriveRequestId> operationId
  )
  {
    try
    {
      switch( type )
      {
        case NewContent:
        case Delete:
          if( nodeId.hasValue() )
          {
            // The key is the owner's UUID, and it must equal the account id used in
            // getAdditionalQuota for this removal to take effect.
            mCache.remove( nodeId.getValue().getOwner().getUuid() );
          }
          else
          {
            ZELog.drive.warn( "Missing nodeId on " + type.toString() );
          }
          break;

        default:
          break;
      }
    }
    catch( Exception e )
    {
      // Errors are only logged, so a failure here doesn't propagate to the event notifier.
      ZELog.drive.warn( ZEUtils.exceptionToString(e) );
    }
  }
}
