/*
 * Keeps the API version range each chat server supports and derives two results from it: a
 * cluster-wide best range and the range usable with one remote peer. Ranges sit in mVersions keyed
 * by server name, each a container with min_api_version and max_api_version. start() seeds the
 * local entry from the configured bounds, update() merges a peer's view and recomputes, and
 * remove() and stop() drop entries. Map access happens under mLock, while the best range lives in
 * an atomic reference so bestRange() reads it without locking. update() reads the local entry, so
 * start() must run first.
 */
package com.jalretia.modules.chat.v3.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.switches.Service;
import com.jalretia.utils.DeepCopy;

import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;

@Singleton
public class ChatClusterStatus implements Service
{
  /**
   * Server name to version-range container; guarded by mLock.
   */
  private final Container                               mVersions;
  private final ReentrantLock                           mLock;
  private final Provisioning                            mProvisioning;
  private final AtomicReference<Pair<Integer, Integer>> mBestRange;
  private final int                                     mMinVersion;
  private final int                                     mMaxVersion;

  @Inject
  public ChatClusterStatus( Provisioning provisioning )
  {
    this( provisioning, 1, 18 );
  }

  public ChatClusterStatus( Provisioning provisioning, int minVersion, int maxVersion )
  {
    mProvisioning = provisioning;
    mVersions = new ContainerImpl();
    mLock = new ReentrantLock();
    mBestRange = new AtomicReference<>(
        new Pair<>(
            minVersion, maxVersion
        )
    );
    mMinVersion = minVersion;
    mMaxVersion = maxVersion;
  }

  public Pair<Integer, Integer> bestRange()
  {
    return mBestRange.get();
  }

  public Optional<Pair<Integer, Integer>> update( String remoteServer, Container initialInfo )
  {
    mLock.lock();
    try
    {
      final Container versions = initialInfo.getContainer( "versions" );
      versions.keySet().forEach( new Consumer<String>()
      {
        @Override
        public void accept( String key )
        {
          // Servers the peer reports that are unknown here are added, and the peer's own entry
          // always overwrites ours; entries already held for third servers are kept as they are.
          if( !mVersions.has( key ) || key.equals( remoteServer ) )
          {
            mVersions.putContainer( key, versions.getContainer( key ) );
          }
        }
      } );

      mBestRange.set( updateRange( Optional.<Pair<Integer, Integer>>empty() ) );
      Container localRange = mVersions.getContainer( mProvisioning.getLocalServer().getName() );
      // If the peer sent no entry for itself, the local range stands in, so the result is the
      // local range clipped to the best range.
      Container remoteRange = mVersions.has( remoteServer ) ? mVersions.getContainer( remoteServer ) : localRange;
      return getCompatibileRange(
          new Pair<>(
              localRange.getInt( "min_api_version" ), localRange.getInt( "max_api_version" )
          ), new Pair<>(
              remoteRange.getInt( "min_api_version" ), remoteRange.getInt( "max_api_version" )
          )
      );
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * Intersects two ranges and the best range: both upper bounds must reach the best lower bound
   * and the ranges must overlap, otherwise the result is empty. Example with best (5,10): left
   * (1,18) and right (5,12) give max(1,5,5)=5 and min(18,12,10)=10, so (5,10); right (1,3) gives
   * empty because 3 is below 5.
   */
  public Optional<Pair<Integer, Integer>> getCompatibileRange( Pair<Integer, Integer> left, Pair<Integer, Integer> right )
  {
    Pair<Integer, Integer> bestRange = mBestRange.get();
    if( left.getSecond() >= bestRange.getFirst() &&
        right.getSecond() >= bestRange.getFirst() )
    {
      if( left.getSecond() >= right.getFirst() && right.getSecond() >= left.getFirst() &&
          ( left.getFirst() <= right.getSecond() && right.getFirst() <= left.getSecond() ) )
      {
        int lower = Math.max( Math.max( left.getFirst(), right.getFirst() ), bestRange.getFirst() );
        int upper = Math.min( Math.min( left.getSecond(), right.getSecond() ), bestRange.getSecond() );
        return Optional.of( new Pair<>( lower, upper ) );
      }
    }

    return Optional.empty();
  }

  /**
   * Walks hosts in key-set order: the first seeds the range, and hosts whose max lies below the
   * current min are skipped. The walk restarts from the top with a new seed when a host lies
   * wholly above the range, or when its max falls inside the range, which narrows the upper bound.
   * Example: A (1,18) and B (1,10) seed (1,18), then B restarts the walk with (1,10), which both
   * keep. With no hosts and no seed it returns null.
   */
  private Pair<Integer, Integer> updateRange( Optional<Pair<Integer, Integer>> higherRange )
  {
    mProvisioning.getLocalServer().getName();
    Pair<Integer, Integer> bestRange = null;

    if( higherRange.hasValue() )
    {
      bestRange = higherRange.getValue();
    }
    for( String host : mVersions.keySet() )
    {
      Container supportedRange = mVersions.getContainer( host );
      int minVersion = supportedRange.getInt( "min_api_version" );
      int maxVersion = supportedRange.getInt( "max_api_version" );
      if( bestRange == null )
      {
        bestRange = new Pair<>(
            minVersion, maxVersion
        );
      }
      else if( maxVersion < bestRange.getFirst() )
      {
        continue;
      }
      else
      {
        if( maxVersion > bestRange.getSecond() && minVersion > bestRange.getSecond() )
        {
          return updateRange( Optional.of( new Pair<>( minVersion, maxVersion ) ) );
        }
        if( maxVersion < bestRange.getSecond() && maxVersion >= bestRange.getFirst() )
        {
          return updateRange(
              Optional.of(
                  new Pair<>(
                      Math.max( minVersion, bestRange.getFirst() ), maxVersion
                  )
              )
          );
        }
      }
    }

    return bestRange;
  }

  public Container dumpVersions()
  {
    mLock.lock();
    try
    {
      return DeepCopy.cloneContainer( mVersions );
    }
    finally
    {
      mLock.unlock();
    }
  }

  @Override
  public void start() throws ServiceStartException
  {
    mLock.lock();
    try
    {
      final Container range = new ContainerImpl();
      range.putLong( "min_api_version", mMinVersion );
      range.putLong( "max_api_version", mMaxVersion );

      mVersions.putContainer( mProvisioning.getLocalServer().getName(), range );

      mBestRange.set( updateRange( Optional.<Pair<Integer, Integer>>empty() ) );
    }
    finally
    {
      mLock.unlock();
    }
  }

  @Override
  public void stop()
  {
    mLock.lock();
    try
    {
      mVersions.keySet().clear();
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * Does not recompute mBestRange, so the removed server still shapes it until the next update()
   * or start().
   */
  public void remove( String remoteHostname )
  {
    mLock.lock();
    try
    {
      mVersions.remove( remoteHostname );
    }
    finally
    {
      mLock.unlock();
    }
  }
}
