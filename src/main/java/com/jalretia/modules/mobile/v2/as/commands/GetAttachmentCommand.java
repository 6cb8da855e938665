package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.lib.Optional;

/**
 * A GetAttachment request: the name of the attachment, taken from the request URL.
 */
public class GetAttachmentCommand implements Command
{
  private final Optional<String> mAttachmentName;

  public GetAttachmentCommand(
    Optional<String> attachmentName
  )
  {
    mAttachmentName = attachmentName;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public Optional<String> getAttachmentName()
  {
    return mAttachmentName;
  }
}
