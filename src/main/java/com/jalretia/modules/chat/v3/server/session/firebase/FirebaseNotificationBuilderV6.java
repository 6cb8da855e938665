/*
 * Builds the push relay request for a chat event. Only a "new_message" event whose message has
 * type "text" gets the shared text-message notification with a visible Apple alert. The alert's
 * title comes from title(): the sender's user name for a one-to-one conversation id, otherwise the
 * room name the cluster resolver returns. Everything else, non-text messages included, goes as the
 * JSON body under data.body with the silent Apple part from the V4 builder. alertAppleNotification
 * is package-visible because the V9 builder builds on it.
 */
package com.jalretia.modules.chat.v3.server.session.firebase;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import org.openzal.zal.Provisioning;

/**
 * From API version 6 on, a text message also shows an alert on Apple devices: the sender in a
 * one-to-one conversation, the room name in the others, above the text. Other events go as data,
 * silently.
 */
class FirebaseNotificationBuilderV6
{
  private final Provisioning    mProvisioning;
  private final ClusterResolver mClusterResolver;

  @Inject
  FirebaseNotificationBuilderV6(Provisioning provisioning, ClusterResolver clusterResolver)
  {
    mProvisioning = provisioning;
    mClusterResolver = clusterResolver;
  }

  Container buildNotification(ChatEvent event, String firebaseToken)
  {
    Container body = event.getBody();
    // A body without "message" gets an empty container, so the text check below fails quietly and
    // the event takes the silent path instead of throwing.
    Container message = body.optContainer("message", new ContainerImpl());
    if( "new_message".equals(body.optString("type", "")) && "text".equals(message.optString("type", "")) )
    {
      return GenericFirebaseNotificationBuilder.generateNewTextMessageNotification(
        firebaseToken,
        body,
        GenericFirebaseNotificationBuilder::androidNotification,
        Optional.of(() -> alertAppleNotification(message))
      );
    }
    Container container = GenericFirebaseNotificationBuilder.buildFirebaseScaffold(
      firebaseToken,
      GenericFirebaseNotificationBuilder::androidNotification,
      Optional.of(FirebaseNotificationBuilderV4::silentAppleNotification)
    );
    Container data = new ContainerImpl();
    data.putString("body", body.toJsonString());
    container.putContainer("data", data);
    return container;
  }

  /**
   * Each call builds new containers, so a caller may change the result without affecting other
   * notifications.
   */
  Container alertAppleNotification(Container message)
  {
    Container aps = new ContainerImpl();
    aps.putContainer("alert", GenericFirebaseNotificationBuilder.generateAlertSection(mProvisioning, message, title(message)));
    aps.putString("sound", "default");
    // Apple groups alerts with the same thread-id together. Messages without a conversation_id all
    // get "" and so share one group.
    aps.putString("thread-id", message.optString("conversation_id", ""));
    Container payload = new ContainerImpl();
    payload.putContainer("aps", aps);
    Container apple = new ContainerImpl();
    apple.putContainer("payload", payload);
    return apple;
  }

  private String title(Container message)
  {
    String conversationId = message.optString("conversation_id", "");
    if( TeamUtils.isSingleConversationId(conversationId) )
    {
      return GenericFirebaseNotificationBuilder.getUserName(mProvisioning, message.optString("from", ""));
    }
    // A room with no resolvable name yields an empty title rather than an error.
    return mClusterResolver.resolveRoomName(conversationId).optValue("");
  }
}
