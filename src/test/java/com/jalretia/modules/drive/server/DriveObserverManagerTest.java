/*
 * Checks that DriveObserverManager hands one fired event to each registered observer. Two
 * observers record the uuids of the users they are given. One Update event is fired for a single
 * anonymous link user, and both lists must then hold that user's uuid. The manager is built with
 * null for all three collaborators.
 */
package com.jalretia.modules.drive.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.DriveAnonymousUser;
import com.jalretia.modules.drive.DriveNodeId;
import com.jalretia.modules.drive.DriveRequestId;
import com.jalretia.modules.drive.DriveShareTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class DriveObserverManagerTest
{
  @Test
  void everyObserverIsToldOfEveryRecipient()
  {
    DriveObserverManager manager = new DriveObserverManager(null, null, null);
    List<String> firstSeen = new ArrayList<>();
    List<String> secondSeen = new ArrayList<>();
    // Each observer drains the users iterator it receives. For the second observer to also see
    // "link-1", the manager has to give each observer its own iterator over the recipients, not
    // the single one passed to fireEvent.
    manager.registerObserver((node, users, data, eventType, requestId) -> users.forEachRemaining(user -> firstSeen.add(user.getUuid())));
    manager.registerObserver((node, users, data, eventType, requestId) -> users.forEachRemaining(user -> secondSeen.add(user.getUuid())));

    manager.fireEvent(
      Optional.<DriveNodeId>empty(),
      Collections.<DriveShareTarget>singletonList(new DriveAnonymousUser("link-1")).iterator(),
      Optional.<DriveRequestId>empty(),
      new ContainerImpl(),
      DriveEventType.Update
    );

    assertEquals(List.of("link-1"), firstSeen);
    assertEquals(List.of("link-1"), secondSeen);
  }
}
