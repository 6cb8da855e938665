package com.jalretia.modules.mobile.v2.as.encoders.commons.eas25to121;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;
import com.jalretia.modules.mobile.v2.as.events.StatusMailEvent;

import java.io.IOException;

/**
 * Answers SendMail, SmartReply and SmartForward before 14.0, which have no response body: the
 * HTTP status alone tells the device whether the message went out.
 */
public class StatusMailEncoder25 extends EncoderAdapter
{
  private static final int STATUS_OK         = 1;
  private static final int HTTP_SERVER_ERROR = 500;

  @Override
  public void encode(AsWriter writer, StartEvent event) throws IOException
  {
  }

  @Override
  public void encode(AsWriter writer, StatusMailEvent event) throws IOException
  {
    if (event.getStatus() != STATUS_OK)
    {
      writer.writeHttpStatusResponse(HTTP_SERVER_ERROR);
    }
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException
  {
  }
}
