/*
 * Holds one message row as an immutable value: every field is final and is set only by a
 * constructor. ImMessageStatements builds one from each result row and binds its getters to the
 * INSERT and UPDATE statements, so an edit means building a new ImMessage and passing it to
 * update. The shorter constructor supplies defaults for the three newer columns and delegates to
 * the full one.
 */
package com.jalretia.modules.chat.v3.server;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.server.events.TargetType;

/**
 * One stored conversation message, a row of chat.MESSAGE. A one-to-one message is stored with the
 * buddy's id as destination, a room message with the room id.
 */
public class ImMessage
{
  private final String           mId;
  /**
   * Sent and edit times are plain longs. The queries order and filter on the sent time.
   */
  private final long             mSentTimestamp;
  private final long             mEditTimestamp;
  /**
   * Stored as a short through EventType.toShort and read back with EventType.fromShort.
   */
  private final EventType        mEventType;
  /**
   * Stored through TargetType.toShort. The one-to-one queries of ImMessageStatements select rows
   * whose target type is TargetType.Chat.
   */
  private final TargetType       mTargetType;
  private final short            mIndexStatus;
  private final String           mSender;
  private final String           mDestination;
  /**
   * A deleted message keeps its row. Deletion is a flag that update rewrites together with the
   * text and reactions.
   */
  private final boolean          mDeleted;
  /**
   * Reply and forward ids are empty when absent. They are stored as SQL NULL, which reads back as
   * empty.
   */
  private final Optional<String> mRepliedTo;
  private final Optional<String> mForwardedFrom;
  private final String           mText;
  /**
   * Reactions and extra info are kept as opaque strings, and this class never parses them.
   */
  private final String           mReactions;
  private final String           mTypeExtrainfo;

  public ImMessage(
    String id,
    long sentTimestamp,
    long editTimestamp,
    EventType eventType,
    TargetType targetType,
    short indexStatus,
    String sender,
    String destination,
    boolean deleted,
    Optional<String> repliedTo,
    Optional<String> forwardedFrom,
    String text,
    String reactions,
    String typeExtrainfo
  )
  {
    mId = id;
    mSentTimestamp = sentTimestamp;
    mEditTimestamp = editTimestamp;
    mEventType = eventType;
    mTargetType = targetType;
    mIndexStatus = indexStatus;
    mSender = sender;
    mDestination = destination;
    mDeleted = deleted;
    mRepliedTo = repliedTo;
    mForwardedFrom = forwardedFrom;
    mText = text;
    mReactions = reactions;
    mTypeExtrainfo = typeExtrainfo;
  }

  /**
   * The column order of the legacy MESSAGE table, which had no deleted, reply or forward data: the
   * message is neither deleted, nor a reply, nor forwarded.
   */
  public ImMessage(
    String id,
    long sentTimestamp,
    long editTimestamp,
    EventType eventType,
    TargetType targetType,
    short indexStatus,
    String sender,
    String destination,
    String text,
    String reactions,
    String typeExtrainfo
  )
  {
    this(
      id,
      sentTimestamp,
      editTimestamp,
      eventType,
      targetType,
      indexStatus,
      sender,
      destination,
      false,
      Optional.empty(),
      Optional.empty(),
      text,
      reactions,
      typeExtrainfo
    );
  }

  public String getId()
  {
    return mId;
  }

  public long getSentTimestamp()
  {
    return mSentTimestamp;
  }

  public long getEditTimestamp()
  {
    return mEditTimestamp;
  }

  public EventType getEventType()
  {
    return mEventType;
  }

  public TargetType getTargetType()
  {
    return mTargetType;
  }

  public short getIndexStatus()
  {
    return mIndexStatus;
  }

  public String getSender()
  {
    return mSender;
  }

  public String getDestination()
  {
    return mDestination;
  }

  public boolean isDeleted()
  {
    return mDeleted;
  }

  public Optional<String> getRepliedTo()
  {
    return mRepliedTo;
  }

  public Optional<String> getForwardedFrom()
  {
    return mForwardedFrom;
  }

  public String getText()
  {
    return mText;
  }

  public String getReactions()
  {
    return mReactions;
  }

  public String getTypeExtrainfo()
  {
    return mTypeExtrainfo;
  }
}
