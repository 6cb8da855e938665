/*
 * Holds, in final fields filled only by the constructor, one collection of a Sync request as Java
 * serialization stored it in an old request cache. It has getters only and no logic, so whoever
 * reads such entries interprets the values.
 */
package com.jalretia.modules.mobile.types;

import java.io.Serializable;

/**
 * A collection of a Sync request as the previous synchronization engine kept it in a device's
 * request cache.
 */
public class SyncObjectCollection implements Serializable
{
  /**
   * Changing this value makes instances serialized under it unreadable.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Typed Object, so the concrete type of the sync key is whatever was stored.
   */
  private final Object            mSyncKey;
  private final String            mRawClass;
  private final long              mCollectionId;
  private final boolean           mDeletesAsMoves;
  private final boolean           mGetChanges;
  /**
   * Boxed, like the conversation mode, so it may be null; callers must check before unboxing.
   */
  private final Integer           mWindowSize;
  private final SyncObjectOptions mOptions;
  private final Boolean           mConversationMode;

  public SyncObjectCollection(Object syncKey, String rawClass, long collectionId, boolean deletesAsMoves, boolean getChanges,
                              Integer windowSize, SyncObjectOptions options, Boolean conversationMode)
  {
    mSyncKey = syncKey;
    mRawClass = rawClass;
    mCollectionId = collectionId;
    mDeletesAsMoves = deletesAsMoves;
    mGetChanges = getChanges;
    mWindowSize = windowSize;
    mOptions = options;
    mConversationMode = conversationMode;
  }

  public Object getSyncKey()
  {
    return mSyncKey;
  }

  public String getRawClass()
  {
    return mRawClass;
  }

  public long getCollectionId()
  {
    return mCollectionId;
  }

  public boolean getDeletesAsMoves()
  {
    return mDeletesAsMoves;
  }

  public boolean isGetChanges()
  {
    return mGetChanges;
  }

  public Integer getWindowSize()
  {
    return mWindowSize;
  }

  public SyncObjectOptions getOptions()
  {
    return mOptions;
  }

  public Boolean getConversationMode()
  {
    return mConversationMode;
  }
}
