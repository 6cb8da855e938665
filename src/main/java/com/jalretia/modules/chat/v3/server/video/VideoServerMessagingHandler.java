package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Container;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches what one video server connection receives. A reply completes the future registered
 * for its transaction ("transaction/<id>"), a detach notice the one registered for its handle
 * ("detached/<handle>"); an acknowledgement only tells that the real reply follows. Anything else
 * is an event, handed to every raw listener.
 */
public class VideoServerMessagingHandler
{
  private final Map<String, CompletableFuture<Container>> mFutures;
  private final CopyOnWriteArrayList<RawEventsListener>    mRawEventsListeners;

  public VideoServerMessagingHandler()
  {
    mFutures = new ConcurrentHashMap<>();
    mRawEventsListeners = new CopyOnWriteArrayList<>();
  }

  void registerFuture(String key, CompletableFuture<Container> future)
  {
    mFutures.put(key, future);
  }

  void addRawEventsListener(RawEventsListener listener)
  {
    mRawEventsListeners.add(listener);
  }

  void removeRawEventsListener(RawEventsListener listener)
  {
    mRawEventsListeners.remove(listener);
  }

  void handleMessage(Container message)
  {
    String type = message.optString(VideoServer.Field.JANUS, "");
    if( VideoServer.Value.ACK.equals(type) )
    {
      return;
    }
    if( VideoServer.Value.DETACHED.equals(type) )
    {
      CompletableFuture<Container> future = mFutures.remove("detached/" + message.optString(VideoServer.Field.SENDER, ""));
      if( future != null )
      {
        future.complete(message);
        return;
      }
    }
    if( message.has(VideoServer.Field.TRANSACTION) )
    {
      CompletableFuture<Container> future = mFutures.remove("transaction/" + message.getString(VideoServer.Field.TRANSACTION));
      if( future != null )
      {
        future.complete(message);
        return;
      }
    }
    for( RawEventsListener listener : mRawEventsListeners )
    {
      try
      {
        listener.onEvent(message);
      }
      catch( RuntimeException e )
      {
        ZELog.chat.warn("Unable to process a video server event: " + e.getMessage());
      }
    }
  }

  /**
   * Fails every request still waiting, as no reply will come on a closed connection.
   */
  void failAll(Throwable cause)
  {
    mFutures.values().forEach(future -> future.completeExceptionally(cause));
    mFutures.clear();
  }
}
