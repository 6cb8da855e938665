package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.modules.chat.v3.server.session.firebase.FirebaseNotificationEngine;

import java.sql.SQLException;

/**
 * Registers the push notification token of one of the requester's devices.
 *
 * { "firebase_token":"...", ?"device_id":"..." }
 *
 * The token is kept with the API version of the request, which decides the format of the pushed
 * notifications. It runs on the requester's own server, where login sends it.
 */
public class RegisterFirebaseTokenApi implements Api
{
  private final FirebaseNotificationEngine mFirebaseNotificationEngine;

  @Inject
  public RegisterFirebaseTokenApi( FirebaseNotificationEngine firebaseNotificationEngine )
  {
    mFirebaseNotificationEngine = firebaseNotificationEngine;
  }

  @Override
  public Answer execute( Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    mFirebaseNotificationEngine.registerToken(
      request.getUserId(),
      request.getBody().getString( "firebase_token" ),
      request.getApiVersion(),
      request.getBody().optString( "device_id", null )
    );
    return request.answer( 200, new ContainerImpl() );
  }
}
