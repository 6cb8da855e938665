/*
 * Builds the push relay request for a chat event. Every event takes the same shape: the scaffold
 * plus the JSON body under data.body. Only the Apple part varies. For "new_message" it is the V6
 * alert with mutable-content set, whatever the message type. For any other event it is the V4
 * silent wake-up.
 */
package com.jalretia.modules.chat.v3.server.session.firebase;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;

/**
 * From API version 9 on, every message the client is told of, not only a text, shows the Apple
 * alert, which the app may rewrite before showing it; meeting events stay silent data.
 */
class FirebaseNotificationBuilderV9
{
  private final FirebaseNotificationBuilderV6 mFirebaseNotificationBuilderV6;

  @Inject
  FirebaseNotificationBuilderV9(FirebaseNotificationBuilderV6 firebaseNotificationBuilderV6)
  {
    mFirebaseNotificationBuilderV6 = firebaseNotificationBuilderV6;
  }

  Container buildNotification(ChatEvent event, String firebaseToken)
  {
    Container body = event.getBody();
    Optional<GenericFirebaseNotificationBuilder.Notification> apple;
    if( "new_message".equals(body.optString("type", "")) )
    {
      // Unlike the V6 builder, this reads the message with getContainer instead of optContainer
      // with a default, and checks no message type.
      Container message = body.getContainer("message");
      apple = Optional.of(() -> {
        Container notification = mFirebaseNotificationBuilderV6.alertAppleNotification(message);
        // alertAppleNotification builds fresh containers on each call, so adding the key here
        // leaves V6 notifications unchanged. A mutable-content of 1 lets an Apple notification
        // service extension change the content before it is shown.
        notification.getContainer("payload").getContainer("aps").putLong("mutable-content", 1);
        return notification;
      });
    }
    else
    {
      apple = Optional.of(FirebaseNotificationBuilderV4::silentAppleNotification);
    }
    Container container = GenericFirebaseNotificationBuilder.buildFirebaseScaffold(
      firebaseToken,
      GenericFirebaseNotificationBuilder::androidNotification,
      apple
    );
    Container data = new ContainerImpl();
    data.putString("body", body.toJsonString());
    container.putContainer("data", data);
    return container;
  }
}
