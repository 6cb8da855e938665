package com.jalretia.modules.chat.server.events;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.v3.server.events.TargetType;

/**
 * The sender shared a file: its name, type, size and description, and the session id the file is
 * fetched with. A room relays it as sent by the sender's room address, naming the original sender.
 */
public class EventSharedFile extends Event
{
  private final SpecificAddress           mSender;
  private final String                    mFileName;
  private final String                    mMimeType;
  private final String                    mDescription;
  private final String                    mSid;
  private final long                      mSize;
  private final Optional<SpecificAddress> mOriginalSender;

  public EventSharedFile(
    EventId id,
    SpecificAddress sender,
    Target target,
    String fileName,
    String mimeType,
    String description,
    String sid,
    long size,
    TargetType type,
    Optional<SpecificAddress> originalSender
  )
  {
    super(id, sender, target);
    mSender = sender;
    mFileName = fileName;
    mMimeType = mimeType;
    mDescription = description;
    mSid = sid;
    mSize = size;
    mOriginalSender = originalSender;
  }

  @Override
  public SpecificAddress getSender()
  {
    return mSender;
  }

  public String getFileName()
  {
    return mFileName;
  }

  public String getMimeType()
  {
    return mMimeType;
  }

  public String getDescription()
  {
    return mDescription;
  }

  public String getSid()
  {
    return mSid;
  }

  public long getSize()
  {
    return mSize;
  }

  /**
   * Who shared the file when a room relays it; empty means the sender itself, or, given to
   * createCopy, that the sender of this event is the original one.
   */
  public Optional<SpecificAddress> getOriginalSender()
  {
    return mOriginalSender;
  }

  public EventSharedFile createCopy(SpecificAddress sender, Target target, TargetType type, Optional<SpecificAddress> originalSender)
  {
    return new EventSharedFile(
      getId(),
      sender,
      target,
      mFileName,
      mMimeType,
      mDescription,
      mSid,
      mSize,
      type,
      originalSender.hasValue() ? originalSender : Optional.of(mOriginalSender.optValue(mSender))
    );
  }

  @Override
  public <T> T interpret(EventInterpreter<T> interpreter) throws ChatException
  {
    return interpreter.interpret(this);
  }
}
