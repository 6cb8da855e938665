/*
 * Keeps team conversation Containers in memory, with one Caffeine cache per API-version bucket
 * from ConversationsCacheVersion, each created on the first store for that bucket. Every store,
 * evict and retrieve first checks the server config for the local server and does nothing, or
 * returns empty, when conversation caching is off; flush does not check it. Entries expire once
 * the configured lifetime passes since their last access, and eviction by API range invalidates
 * the id in each bucket whose range overlaps the requested one.
 */
package com.jalretia.modules.chat.v3.server.caches;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.jalretia.lib.Container;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.chat.v3.Team;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Provisioning;

@Singleton
public class CaffeineConversationsCache implements ConversationsCache
{
  /**
   * Maps a bucket key to its cache; it is concurrent so that parallel first stores for one key
   * still end up sharing a single cache through computeIfAbsent.
   */
  private final Map<Integer, Cache<String, Container>> mVersionedCacheMap;
  private final ServerConfig mServerConfig;
  private final Provisioning mProvisioning;

  @Inject
  public CaffeineConversationsCache(
    final ServerConfig serverConfig,
    final Provisioning provisioning
  )
  {
    this.mServerConfig = serverConfig;
    this.mProvisioning = provisioning;
    this.mVersionedCacheMap = new ConcurrentHashMap<>( 2 );
  }

  @Override
  public void storeConversation( final int apiVersion, final String conversationId, final Container conversation )
  {
    if( mServerConfig.isTeamConversationsCachingEnabled( mProvisioning.getLocalServer() ) )
    {
      // Maps the request version onto its bucket; a version outside every bucket range makes get
      // throw.
      final ConversationsCacheVersion conversationsCacheVersion = ConversationsCacheVersion.get( apiVersion );
      Cache<String, Container> cache;
      if( mVersionedCacheMap.containsKey( conversationsCacheVersion.getKey() ) )
      {
        cache = mVersionedCacheMap.get( conversationsCacheVersion.getKey() );
      }
      else
      {
        // The removal listener logs on every removal cause, including expiry and explicit
        // invalidate calls.
        cache = mVersionedCacheMap.computeIfAbsent( conversationsCacheVersion.getKey(), k -> Caffeine.newBuilder().expireAfterAccess( Team.Config.sConversationCacheLifetime ).removalListener(
          ( o, o2, removalCause ) -> ZELog.chat.debug( "Evicted conversation " + o + " cache entry" ) ).build() );
      }
      cache.put( conversationId, conversation );
      // Putting the same cache back is harmless. On the first store for a key, the cache is
      // already registered above.
      mVersionedCacheMap.put( conversationsCacheVersion.getKey(), cache );
      ZELog.chat.debug( "Stored conversation " + conversationId + " cache entry" );
    }
  }

  /**
   * The range 1 to 18 overlaps all three buckets, so the id is dropped wherever it was stored.
   */
  @Override
  public void evictConversation( final String conversationId )
  {
    /* if we don't have a version lock, consider all the possible old APIs caches as we don't know which one
    the client used */
    this.evictConversation( 1, 18, conversationId );
  }

  @Override
  public void evictConversation( final int apiVersion, final String conversationId )
  {
    /* when the version is locked, evicting just the right cache for the used API */
    this.evictConversation( apiVersion, apiVersion, conversationId );
  }

  @Override
  public void evictConversation( final int minApiVersion, final int maxApiVersion, final String conversationId )
  {
    if( mServerConfig.isTeamConversationsCachingEnabled( mProvisioning.getLocalServer() ) )
    {
      if( minApiVersion <= maxApiVersion )
      {
        // Overlap test between the requested range and a bucket: for min 15 and max 16, V2 [15-15]
        // and V3 [16-18] match, while V1 [1-14] does not.
        Arrays.stream( ConversationsCacheVersion.values() )
          .filter( version -> minApiVersion <= version.getMax() && maxApiVersion >= version.getMin() )
          .forEach( version ->
          {
            // A bucket that was never stored to has no cache yet, so there is nothing to
            // invalidate or log.
            if( mVersionedCacheMap.containsKey( version.getKey() ) )
            {
              mVersionedCacheMap.get( version.getKey() ).invalidate( conversationId );
              ZELog.chat.debug( "Requested eviction for conversation " + conversationId + " cache entry for api range " + String.format(
                "[%d-%d]",
                version.getMin(),
                version.getMax()
              ) );
            }
          } );
      }
    }
  }

  @Override
  public void flush()
  {
    // Empties the existing caches but keeps them in the map, and runs even when caching is
    // disabled.
    mVersionedCacheMap.values().forEach( Cache::invalidateAll );
    ZELog.chat.debug( "Conversations cache was flushed" );
  }

  @Override
  public Optional<Container> retrieveConversation( final int apiVersion, final String conversationId )
  {
    if( mServerConfig.isTeamConversationsCachingEnabled( mProvisioning.getLocalServer() ) )
    {
      final ConversationsCacheVersion conversationsCacheVersion = ConversationsCacheVersion.get( apiVersion );
      if( mVersionedCacheMap.containsKey( conversationsCacheVersion.getKey() ) )
      {
        // getIfPresent gives null for a missing or expired entry, which becomes an empty Optional.
        return Optional.ofNullable( mVersionedCacheMap.get( conversationsCacheVersion.getKey() ).getIfPresent( conversationId ) );
      }
    }
    return Optional.empty();
  }
}
