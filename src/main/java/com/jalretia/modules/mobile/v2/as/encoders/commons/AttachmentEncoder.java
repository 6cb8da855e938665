/*
 * Contract for encoding a list of attachment event data into an AsWriter, passing writer
 * IOExceptions on to the caller.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.data.AttachmentEventData;

import java.io.IOException;
import java.util.List;

public interface AttachmentEncoder {
  void encode(AsWriter writer, List<AttachmentEventData> attachments)
    throws IOException;
}
