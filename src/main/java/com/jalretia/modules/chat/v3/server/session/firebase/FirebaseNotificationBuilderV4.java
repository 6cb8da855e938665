/*
 * Turns a chat event into a push relay request. A "new_message" event goes through the shared
 * text-message builder; any other event gets the bare scaffold with the whole event body
 * serialized as one JSON string under data.body. Both paths attach the same silent Apple part from
 * silentAppleNotification, which the V6 and V9 builders also reuse.
 */
package com.jalretia.modules.chat.v3.server.session.firebase;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;

/**
 * Clients of API versions 4 and 5 get text messages and meeting events as data, for the Android
 * app and, silently, for the Apple one, which wakes up to fetch them.
 */
class FirebaseNotificationBuilderV4
{
  Container buildNotification(ChatEvent event, String firebaseToken)
  {
    Container body = event.getBody();
    // The type defaults to "", so a body without one takes the data path below instead of failing.
    if( "new_message".equals(body.optString("type", "")) )
    {
      return GenericFirebaseNotificationBuilder.generateNewTextMessageNotification(
        firebaseToken,
        body,
        GenericFirebaseNotificationBuilder::androidNotification,
        Optional.of(FirebaseNotificationBuilderV4::silentAppleNotification)
      );
    }
    Container container = GenericFirebaseNotificationBuilder.buildFirebaseScaffold(
      firebaseToken,
      GenericFirebaseNotificationBuilder::androidNotification,
      Optional.of(FirebaseNotificationBuilderV4::silentAppleNotification)
    );
    Container data = new ContainerImpl();
    // The body goes in as a single string rather than a nested container, so the app parses
    // data.body itself.
    data.putString("body", body.toJsonString());
    container.putContainer("data", data);
    return container;
  }

  static Container silentAppleNotification()
  {
    Container aps = new ContainerImpl();
    // A content-available of 1 makes this an Apple background push with no alert, sound or badge.
    aps.putLong("content-available", 1);
    Container payload = new ContainerImpl();
    payload.putContainer("aps", aps);
    Container apple = new ContainerImpl();
    apple.putContainer("payload", payload);
    return apple;
  }
}
