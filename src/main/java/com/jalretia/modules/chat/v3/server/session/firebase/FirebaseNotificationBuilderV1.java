package com.jalretia.modules.chat.v3.server.session.firebase;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;

/**
 * Clients of API versions 1 to 3 get text messages only, as data for the Android app.
 */
class FirebaseNotificationBuilderV1
{
  Container buildNotification(ChatEvent event, String firebaseToken)
  {
    return GenericFirebaseNotificationBuilder.generateNewTextMessageNotification(
      firebaseToken,
      event.getBody(),
      GenericFirebaseNotificationBuilder::androidNotification,
      Optional.empty()
    );
  }
}
