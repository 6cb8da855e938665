package com.jalretia.modules.chat.v3.server.caches;

import com.jalretia.lib.Container;

import java.util.Optional;

public interface ConversationsCache
{
  /**
   * Stores the team conversation inside the cache.
   *
   * @param apiVersion     the API version requester
   * @param conversationId the conversation id
   * @param conversation   the conversation container
   */
  void storeConversation( int apiVersion, String conversationId, Container conversation );

  /**
   * Evicts the id from every version bucket, for callers that do not know which API version cached
   * it.
   */
  void evictConversation( String conversationId );

  /**
   * Evicts only from the bucket that covers this API version.
   */
  void evictConversation( int apiVersion, String conversationId );

  /**
   * Evicts from every bucket whose API range overlaps minApiVersion..maxApiVersion. An inverted
   * range is a no-op.
   */
  void evictConversation( int minApiVersion, int maxApiVersion, String conversationId );

  /**
   * Removes all the caches entries.
   */
  void flush();

  /**
   * Retrieves a cached team conversation.
   *
   * @param apiVersion     the API version of the request
   * @param conversationId the conversation ID
   * @return an Optional containing the Container as value if present, otherwise an empty Optional
   */
  Optional<Container> retrieveConversation( int apiVersion, String conversationId );
}
