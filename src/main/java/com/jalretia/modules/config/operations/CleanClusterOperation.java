/*
 * Removes expired configuration entries from every cluster store, under the cluster lock
 * "config_lock". exec runs cleanData only if tryLock succeeds, then releases the lock and clears
 * the per-run cache. cleanData first lets each store drop its own expired elements, then scans the
 * remaining entries. Before each expire call it requires every other server to be reachable. An
 * entry counts as expired if it is flagged expired, was deleted over 30 days ago, or is an
 * attribute instance whose target object no longer exists in provisioning. Existence checks are
 * memoized in Cache for the run.
 */
package com.jalretia.modules.config.operations;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ClusterMemberUnreachableError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.jgroups.ClusterStoresProvider;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.BaseOperation;
import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.OperationGroup;
import com.jalretia.lib.operations.OperationGroupSet;
import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.lib.operations.OperationStopper;
import com.jalretia.lib.operations.feedback.FeedbackProvider;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.lib.operations.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ClusterServiceAccessor;
import com.jalretia.modules.config.ClusterStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchDomainException;
import org.openzal.zal.lib.Clock;

public class CleanClusterOperation extends BaseOperation
{
  private final ClusterServiceAccessor mClusterServiceAccessor;
  private final ClusterStoresProvider mClusterStoresProvider;
  private final ConfigAccessor mConfigAccessor;
  private final Clock mClock;
  private final GenericNotificationBuilderFactory mGenericNotificationBuilderFactory;
  private final Provisioning mProvisioning;
  private final Container mParameters;
  private final GenericOperationStopper mOperationStopper;
  private final FeedbackProvider mFeedbackProvider;
  private final Cache mCache;
  private final AttributeList mAttributeList;

  /**
   * Thirty days is 2,592,000,000 ms, which is above Integer.MAX_VALUE (2,147,483,647), so the
   * factors are long literals to avoid int overflow.
   */
  private static final long MONTH_MILLIS = 1000L * 60L * 60L * 24L * 30L;


  @Inject
  public CleanClusterOperation(ClusterServiceAccessor clusterServiceAccessor,
                               ClusterStoresProvider clusterStoresProvider,
                               ConfigAccessor configAccessor,
                               Clock clock,
                               Provisioning provisioning,
                               AttributeList attributeList,
                               @Assisted("mapName") String mapName,
                               @Assisted("requester") String requester)
  {
    super(new OperationInfo(
      new OperationId(),
      "clean",
      "remove expired attributes",
      ModuleName.CONFIG,
      true,
      false,
      Collections.emptySet(),
      "zimbra",
      requester,
      new OperationGroupSet(OperationGroup.CONFIG),
      false,
      false
    ));

    mClusterServiceAccessor = clusterServiceAccessor;
    mClusterStoresProvider = clusterStoresProvider;
    mConfigAccessor = configAccessor;
    mClock = clock;
    mAttributeList = attributeList;
    mGenericNotificationBuilderFactory = new GenericNotificationBuilderFactory(this,
                                                                               "");
    mProvisioning = provisioning;
    mParameters = new ContainerImpl();
    mOperationStopper = new GenericOperationStopper(this.getOperationInfo().getId());
    // Both methods return the shared parameter container at once, and waitFeedback ignores its
    // timeout.
    mFeedbackProvider = new FeedbackProvider()
    {
      @Override
      public Container waitFeedback(long timeout)
      {
        return mParameters;
      }

      @Override
      public Container getFeedback()
      {
        return mParameters;
      }
    };
    this.mCache = new Cache();
  }

  @Override
  @Nonnull
  public Container exportParameters()
  {
    return mParameters;
  }

  @Nonnull
  @Override
  public FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  @Override
  @Nonnull
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severity)
  {
    return mGenericNotificationBuilderFactory;
  }

  @Nonnull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean sensitiveData)
  {
    return mGenericNotificationBuilderFactory;
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    CurrentZeLogContext.begin().setOperation(this).freeze();
    try
    {
      // If another holder has the lock, the whole cleanup is skipped, but the "finished" log line
      // below is still written.
      if (mClusterServiceAccessor.tryLock("config_lock" ) )
      {
        try
        {
          ZELog.config.info("Starting cleanup of expired config entries in cluster");

          cleanData();
        }
        finally
        {
          // The lock is released and the cache emptied even when cleanData throws, so the next run
          // re-queries provisioning instead of using stale existence results.
          mClusterServiceAccessor.unlock("config_lock" );
          this.mCache.clear();
        }
      }
    }
    finally
    {
      ZELog.config.info("Cleanup of expired config entries in cluster finished");
      CurrentZeLogContext.end();
    }
  }

  private void cleanData() throws OperationBlockingError
  {
    try
    {
      for (ClusterStore store : mClusterStoresProvider.getAllStores())
      {
        try
        {
          // The store's own expiry runs before the scan, so the iterator only sees entries that
          // survive it.
          store.removeExpiredElements();

          Iterator<Container> iterator = store.getIterator();
          while( iterator.hasNext() )
          {
            Container container = iterator.next();
            String key = container.getString("key");
            if(isEntryExpired(key, container))
            {
              // Reachability is checked before every single expiry; one unreachable member aborts
              // the whole run with an OperationBlockingError.
              checkAllMembersAvailable();

              mClusterServiceAccessor.expire(store.getScope(),
                                             key);
            }
          }
        }
        catch (OperationBlockingError operationBlockingError)
        {
          // Blocking errors are rethrown to stop the run; any other exception only skips the rest
          // of this store, and the next store is still processed.
          throw operationBlockingError;
        }
        catch (Exception e)
        {
          ZELog.config.warn(ZEUtils.exceptionToString(e));
        }
      }
    }
    catch (OperationBlockingError operationBlockingError)
    {
      // Blocking errors are logged at error level and propagated; other exceptions, for example
      // from getAllStores, end the run with a warning.
      ZELog.config.err(ZEUtils.exceptionToString(operationBlockingError));
      throw operationBlockingError;
    }
    catch (Exception e)
    {
      ZELog.config.warn(ZEUtils.exceptionToString(e));
    }
  }

  /**
   * Example: with now at day 100 in ms, a deletion time at day 69 gives 69 < 70, so it is expired;
   * day 71 is not.
   */
  private boolean isDeletedExpired(long time)
  {
    return time < mClock.now() - MONTH_MILLIS;
  }

  private boolean isEntryExpired(String key, Container entry)
  {
    // The checks run in order: an explicit expired flag, then a deletion older than 30 days, then
    // whether the target object still exists.
    if ( entry.optBoolean("expired", false))
    {
      return true;
    }

    // "time" is read only for deleted entries, so non-deleted entries need no time field.
    if ( entry.optBoolean("deleted", false)
         &&
          isDeletedExpired(entry.getLong("time"))
       )
    {
      return true;
    }


    // Keys that are not attribute instance ids can only expire through the two flags above.
    if (!AttributeInstanceId.isAttributeInstanceId(mAttributeList, key))
    {
      return false;
    }

    ObjectId objectId = ObjectId.fromString(key);
    // Provisioning is queried at most once per object id in a run; later entries for the same
    // object reuse the cached result.
    if(!mCache.isCached(objectId))
    {
      Object target = null;
      switch(objectId.getConfigType())
      {
        case account:
          target = mProvisioning.getAccountById(objectId.getId());
          break;
        // A missing domain is reported by an exception rather than null, so it is caught and
        // target stays null. The other lookups mark the object as gone when they return null.
        case domain:
          try
          {
            target = mProvisioning.getDomainById(objectId.getId());
          }
          catch (NoSuchDomainException e)
          {
          }
          break;
        case cos:
          target = mProvisioning.getCosById(objectId.getId());
          break;
        case server:
          target = mProvisioning.getServerById(objectId.getId());
          break;
        case distributionList:
          target = mProvisioning.getGroupById(objectId.getId());
          break;
        case delegated:
          // id is an account id followed by a domain id, both must still exist
          if(objectId.getId().length() == 72)
          {
            // The 72-character id splits into an account id (characters 0 to 35) and a domain id
            // (characters 36 to 71).
            target = mProvisioning.getAccountById(objectId.getId().substring(0, 36));
            Domain domain = null;
            try
            {
              domain = mProvisioning.getDomainById(objectId.getId().substring(36, 72));
            }
            catch (NoSuchDomainException e)
            {
            }
            // If either half no longer exists, the whole delegated entry counts as deleted.
            if(target == null || domain == null)
            {
              target = null;
            }
          }
          // An id whose length is not 72 leaves target null, so it is cached as deleted.
          break;
        case global:
          // Global entries are never expired by this check, and they return before anything is
          // cached.
          return false;
      }

      // Caches true, meaning deleted, when no target object was found.
      mCache.cache(objectId, target == null);
    }
    
    return mCache.isDeleted(objectId);
  }

  private void checkAllMembersAvailable() throws OperationBlockingError
  {
    // The current server is skipped, and the first other server that is not reachable aborts the
    // run.
    for (final String node : mConfigAccessor.getServerList())
    {
      if (!mConfigAccessor.getCurrentServer().equals(node)
          &&
          !mClusterServiceAccessor.isNodeReachable(node))
      {
        final ClusterMemberUnreachableError clusterMemberUnreachableError = new ClusterMemberUnreachableError(
          node);
        throw new OperationBlockingError(this.getOperationInfo(),
                                         clusterMemberUnreachableError);
      }
    }
  }

  /**
   * Maps an object id to whether its target was found missing. It is filled during one run and
   * cleared when exec finishes.
   */
  static class Cache
  {
    private final Map<ObjectId, Boolean> mCache = new HashMap<ObjectId, Boolean>();

    public boolean isCached(ObjectId id)
    {
      return mCache.containsKey(id);
    }
    /**
     * Global ids are always reported deleted without a lookup; any other id must be cached first,
     * or a RuntimeException is thrown.
     */
    public boolean isDeleted(ObjectId id)
    {
      if (!mCache.containsKey(id) && !ConfigType.global.equals(id.getConfigType()))
      {
        throw new RuntimeException();
      }

      return ConfigType.global.equals(id.getConfigType()) || mCache.get(id);
    }

    public void cache(ObjectId id, boolean delete)
    {
      mCache.put(id, delete);
    }

    public void clear()
    {
      mCache.clear();
    }
  }
}
