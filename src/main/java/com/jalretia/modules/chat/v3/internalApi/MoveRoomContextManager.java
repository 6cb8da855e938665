package com.jalretia.modules.chat.v3.internalApi;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Optional;
import com.jalretia.lib.db.DbHelper;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.db.ChatDbHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The migrations this server receives, by migration id. A migration nobody writes to for a while
 * is dropped, and its uncommitted rows are rolled back.
 */
@Singleton
public class MoveRoomContextManager
{
  private static final long sIdleMinutes = 30L;

  private final DbHelper                      mDbHelper;
  private final Cache<String, MoveRoomContext> mContexts;

  @Inject
  public MoveRoomContextManager(ChatDbHandler chatDbHandler)
  {
    mDbHelper = new DbHelper(chatDbHandler);
    mContexts = CacheBuilder.newBuilder()
      .expireAfterAccess(sIdleMinutes, TimeUnit.MINUTES)
      .<String, MoveRoomContext>removalListener(notification -> {
        MoveRoomContext context = notification.getValue();
        if( notification.getCause() != RemovalCause.REPLACED
          && !(context instanceof MoveChannelContext)
          && !context.isCommitted() )
        {
          ZELog.chat.warn("The room migration " + notification.getKey() + " expired before its takeover: rolled back");
          try
          {
            context.getConnection().rollbackAndClose();
          }
          catch( Exception e )
          {
            ZELog.chat.warn("Unable to roll back the room migration " + notification.getKey() + ": " + e.getMessage());
          }
        }
      })
      .build();
  }

  /**
   * Opens the transaction of a group migration and returns its id.
   */
  String createGroupContext() throws SQLException
  {
    String migrationId = UUID.randomUUID().toString();
    mContexts.put(migrationId, new MoveGroupContext(mDbHelper.beginTransaction()));
    return migrationId;
  }

  /**
   * Opens the transaction of a space migration with one channel migration per channel, and
   * returns the space migration id followed by the channel migration ids.
   */
  List<String> createSpaceContext(int channels) throws SQLException
  {
    String migrationId = UUID.randomUUID().toString();
    List<String> channelIds = new ArrayList<>();
    for( int i = 0; i < channels; i++ )
    {
      channelIds.add(UUID.randomUUID().toString());
    }
    MoveSpaceContext spaceContext = new MoveSpaceContext(mDbHelper.beginTransaction(), channelIds);
    mContexts.put(migrationId, spaceContext);
    for( String channelId : channelIds )
    {
      mContexts.put(channelId, new MoveChannelContext(migrationId, spaceContext));
    }
    List<String> ids = new ArrayList<>();
    ids.add(migrationId);
    ids.addAll(channelIds);
    return ids;
  }

  public Optional<MoveGroupContext> getGroupContext(String migrationId)
  {
    return get(migrationId, MoveGroupContext.class);
  }

  public Optional<MoveSpaceContext> getSpaceContext(String migrationId)
  {
    return get(migrationId, MoveSpaceContext.class);
  }

  public Optional<MoveChannelContext> getChannelContext(String migrationId)
  {
    return get(migrationId, MoveChannelContext.class);
  }

  /**
   * Counts as a use of the migration, so it does not expire.
   */
  public void refresh(String migrationId)
  {
    mContexts.getIfPresent(migrationId);
  }

  private <T extends MoveRoomContext> Optional<T> get(String migrationId, Class<T> type)
  {
    MoveRoomContext context = mContexts.getIfPresent(migrationId);
    return type.isInstance(context) ? Optional.of(type.cast(context)) : Optional.empty();
  }
}
