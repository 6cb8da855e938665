package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.types.MailAction;

import java.io.IOException;

public interface LastMailActionEncoder
{
  /**
   * Writes the last action taken on an email (reply or forward), where the version has one.
   */
  void encode(AsWriter writer, Optional<MailAction> lastMailAction) throws IOException;
}
