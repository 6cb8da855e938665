package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.commands.types.SourceData;
import com.jalretia.modules.mobile.v2.engine.exceptions.MimeFixerException;

import java.io.InputStream;

/**
 * Sends a forward composed on a device: the message it sent is merged with the one forwarded
 * (unless the device sent the whole message itself) and then sent as any other.
 */
public class SmartForwardActionFactory
{
  private final SmartReplyActionFactory mSmartReplyActionFactory;

  @Inject
  public SmartForwardActionFactory(SmartReplyActionFactory smartReplyActionFactory)
  {
    mSmartReplyActionFactory = smartReplyActionFactory;
  }

  public Action create(
    Context context,
    Optional<SourceData> sourceData,
    Optional<InputStream> mime,
    boolean saveInSent,
    boolean replaceMime
  ) throws MimeFixerException
  {
    return mSmartReplyActionFactory.create(context, sourceData, mime, saveInSent, replaceMime);
  }
}
