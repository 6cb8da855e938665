/*
 * Holds a SmartReply request's reply MIME, the answered item, and the save-in-sent-items and
 * replace-MIME flags, each optional, and sends itself to the interpreter's SmartReply overload.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.commands.types.SourceData;

import java.io.InputStream;

/**
 * A SmartReply request: the MIME of the reply and the item it answers.
 */
public class SmartReplyCommand implements Command
{
  /**
   * As a stream, this content can generally be read only once, so later readers find it spent.
   */
  private final Optional<InputStream> mMimeContent;
  private final Optional<SourceData> mSource;
  private final Optional<Boolean> mSaveInSentItems;
  private final Optional<Boolean> mReplaceMime;

  public SmartReplyCommand(
    Optional<InputStream> mimeContent,
    Optional<SourceData> source,
    Optional<Boolean> saveInSentItems,
    Optional<Boolean> replaceMime
  )
  {
    mMimeContent = mimeContent;
    mSource = source;
    mSaveInSentItems = saveInSentItems;
    mReplaceMime = replaceMime;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public Optional<InputStream> getMimeContent()
  {
    return mMimeContent;
  }

  public Optional<SourceData> getSource()
  {
    return mSource;
  }

  public Optional<Boolean> getSaveInSentItems()
  {
    return mSaveInSentItems;
  }

  public Optional<Boolean> getReplaceMime()
  {
    return mReplaceMime;
  }
}
