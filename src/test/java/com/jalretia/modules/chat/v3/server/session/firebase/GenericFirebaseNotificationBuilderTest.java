/*
 * Builds a new-text-message notification from an event body whose text is 770 characters long. The
 * body under data is a JSON string, so it is parsed back before the test checks that the text now
 * ends in an ellipsis and that the truncated flag is set.
 */
package com.jalretia.modules.chat.v3.server.session.firebase;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;

import org.junit.jupiter.api.Test;

class GenericFirebaseNotificationBuilderTest
{
  @Test
  void textShortenedByAbbreviateIsFlaggedAsTruncated() throws Exception
  {
    final Container message = new ContainerImpl();
    message.putString("text", "a".repeat(770));
    final Container eventBody = new ContainerImpl();
    eventBody.putContainer("message", message);

    final Container notification = GenericFirebaseNotificationBuilder.generateNewTextMessageNotification(
      "token", eventBody, ContainerImpl::new, Optional.empty());

    final Container body = ZEUtils.buildContainer(notification.getContainer("data").getString("body"));
    assertTrue(body.getContainer("message").getString("text").endsWith("..."));
    assertTrue(body.getBoolean("truncated"));
  }
}
