/*
 * Holds a SendMail request's message body and save-in-sent flag, both optional, and sends itself
 * to the interpreter's SendMail overload.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.lib.Optional;

import java.io.InputStream;

/**
 * A SendMail request: the MIME of the message to send.
 */
public class SendMailCommand implements Command
{
  /**
   * A stream can generally be consumed only once, so the first reader leaves it spent for any
   * later one.
   */
  private final Optional<InputStream> mMime;
  private final Optional<Boolean> mSaveInSent;

  public SendMailCommand(
    Optional<InputStream> mime,
    Optional<Boolean> saveInSent
  )
  {
    mMime = mime;
    mSaveInSent = saveInSent;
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

  public Optional<Boolean> getSaveInSent()
  {
    return mSaveInSent;
  }
}
