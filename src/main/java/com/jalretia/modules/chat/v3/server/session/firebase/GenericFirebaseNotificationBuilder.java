/*
 * Static helpers that assemble a Firebase message container. The scaffold holds the device token,
 * the Android section and an optional APNs section. The data part carries the event body as JSON
 * with its message text shortened, and a separate helper builds an Apple alert body. Platform
 * sections are supplied through the Notification interface, and text is capped at 768 characters.
 */
package com.jalretia.modules.chat.v3.server.session.firebase;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.api.TeamUtils;
import com.jalretia.utils.DeepCopy;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

class GenericFirebaseNotificationBuilder
{
  /**
   * Cap on message text in the data payload, and, minus the title length, on the alert body.
   */
  private static final int DATA_MAX_LENGTH         = 768;

  static Container androidNotification()
  {
    final Container android = new ContainerImpl();
    android.putString("priority", "high");
    return android;
  }

  static Container buildFirebaseScaffold(String firebaseToken,
                                         Notification android,
                                         Optional<Notification> apple)
  {
    Container container = new ContainerImpl();
    container.putString("token", firebaseToken);
    container.putContainer("android", android.build());
    // The apns key is left out entirely when no Apple section is given.
    if (apple.hasValue())
    {
      container.putContainer("apns", apple.get().build());
    }

    return container;
  }

  static Container generateNewTextMessageNotification(
    String firebaseToken,
    Container eventBody,
    Notification android,
    Optional<Notification> apple)
  {
    Container container = buildFirebaseScaffold(firebaseToken, android, apple);
    // data bear the information for app
    Container data = new ContainerImpl();

    // The truncated flag and the shortened text are written into the container returned by
    // DeepCopy.cloneContainer, not into the argument.
    eventBody = DeepCopy.cloneContainer(eventBody);

    Container message = eventBody.getContainer("message");
    // The flag is true above 768 characters, matching abbreviate, which shortens anything
    // over 768 to 765 characters plus "...".
    eventBody.putBoolean("truncated", message.getString("text").length() > DATA_MAX_LENGTH);
    message.putString("text", StringUtils.abbreviate(message.getString("text"), DATA_MAX_LENGTH));
    // The whole body travels as a single JSON string under data.body.
    data.putString("body", eventBody.toJsonString());
    container.putContainer("data", data);

    return container;
  }

  static Container generateAlertSection(Provisioning provisioning,
                                        Container eventBody,
                                        String title)
  {
    Container apsAlert = new ContainerImpl();
    String bubbleId = eventBody.getString("conversation_id");
    String from = getUserName(provisioning, eventBody.optString("from", ""));

    if (TeamUtils.isSingleConversationId(bubbleId))
    {
      // The limit leaves room for the title: a 20-character title caps the body at 748 characters,
      // including the "..." that abbreviate adds.
      apsAlert.putString("body",
                         StringUtils.abbreviate(eventBody.optString("text", ""),
                                                DATA_MAX_LENGTH - title.length()));
    }
    else
    {
      // group conversations prefix the body with the sender's name
      apsAlert.putString("body",
                         StringUtils.abbreviate(from + ": " + eventBody.optString("text", ""),
                                                DATA_MAX_LENGTH - title.length()));
    }

    apsAlert.putString("title", title);
    return apsAlert;
  }

  /**
   * Prefers the display name, falls back to the account name when the display name is empty, and
   * returns an empty string when no account value is present.
   */
  static String getUserName(Provisioning provisioning, String account)
  {
    Optional<Account> toUser = Optional.of(provisioning.getAccountById(account));
    if (toUser.hasValue())
    {
      Account acc = toUser.get();
      if (acc.getDisplayName().isEmpty())
      {
        return acc.getName();
      }
      else
      {
        return acc.getDisplayName();
      }
    }
    else
    {
      return "";
    }
  }

  /**
   * Supplies one platform section; build is called when the scaffold is assembled.
   */
  interface Notification
  {
    Container build();
  }
}
