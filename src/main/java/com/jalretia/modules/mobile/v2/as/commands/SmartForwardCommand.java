/*
 * Holds a SmartForward request's new MIME, the source item reference, and the save-in-sent and
 * replace-MIME flags, each optional, and sends itself to the interpreter's SmartForward overload.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.commands.types.SourceData;

import java.io.InputStream;

/**
 * A SmartForward request: the MIME of the new message and the item it forwards.
 */
public class SmartForwardCommand implements Command
{
  /**
   * As a stream, the MIME can generally be read only once, so only one consumer should read it.
   */
  private final Optional<InputStream> mMime;
  private final Optional<SourceData> mSourceData;
  private final Optional<Boolean> mSaveInSent;
  private final Optional<Boolean> mReplaceMime;

  public SmartForwardCommand(
    Optional<InputStream> mime,
    Optional<SourceData> sourceData,
    Optional<Boolean> saveInSent,
    Optional<Boolean> replaceMime
  )
  {
    mMime = mime;
    mSourceData = sourceData;
    mSaveInSent = saveInSent;
    mReplaceMime = replaceMime;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public Optional<InputStream> getMime()
  {
    return mMime;
  }

  public Optional<SourceData> getSourceData()
  {
    return mSourceData;
  }

  public Optional<Boolean> getSaveInSent()
  {
    return mSaveInSent;
  }

  public Optional<Boolean> getReplaceMime()
  {
    return mReplaceMime;
  }
}
