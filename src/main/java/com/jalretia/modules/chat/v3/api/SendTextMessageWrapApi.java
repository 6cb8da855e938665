package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;

import java.sql.SQLException;

import org.openzal.zal.Provisioning;

/**
 * The sendTextMessage name of send_text_message: the request is handed to send_text_message on
 * this server as it came, and its answer is returned as the answer to this request.
 */
public class SendTextMessageWrapApi implements Api
{
  private final RequestRouter mRequestRouter;
  private final Provisioning  mProvisioning;

  @Inject
  public SendTextMessageWrapApi(
    RequestRouter requestRouter,
    Provisioning provisioning
  )
  {
    mRequestRouter = requestRouter;
    mProvisioning = provisioning;
  }

  @Override
  public Answer execute( Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    return mRequestRouter.processRequest( new Request(
      mProvisioning.getLocalServer().getName(),
      mProvisioning.getLocalServer().getName(),
      request.getUserId(),
      request.getApiVersion(),
      "send_text_message",
      request.isPartial(),
      request.getBody()
    ) ).from( request );
  }
}
