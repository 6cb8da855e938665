/*
 * Gives a do-nothing ActionFactoryWithSyncState. Every method returning an Action returns a new
 * EmptyAction, the changes probe answers false, and the point-of-failure method hands back the
 * aggregator it was given. A subclass overrides only the steps its collection needs and inherits
 * no-ops for the rest.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.assembler.ChangesProbe;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.ActionAggregator;
import com.jalretia.modules.mobile.v2.engine.actions.EmptyAction;

/**
 * A collection factory whose actions do nothing and whose probe finds no change; subclasses give
 * the actions they need.
 */
public class EmptyActionFactoryWithSyncState implements ActionFactoryWithSyncState
{
  /**
   * Each call builds a new EmptyAction rather than sharing one instance.
   */
  @Override
  public Action StoreRemoteInformation()
  {
    return new EmptyAction();
  }

  @Override
  public Action ClearRemoteInformation()
  {
    return new EmptyAction();
  }

  @Override
  public Action createEncodeOldSyncStateAction()
  {
    return new EmptyAction();
  }

  @Override
  public Action createEncodeUpdatedSyncStateAction()
  {
    return new EmptyAction();
  }

  @Override
  public Action createWriteSyncStateAction()
  {
    return new EmptyAction();
  }

  /**
   * The window size is ignored, so nothing is counted.
   */
  @Override
  public Action createWindowSizeCounterNotifier(int windowSize)
  {
    return new EmptyAction();
  }

  @Override
  public Action createCollectionSyncAction()
  {
    return new EmptyAction();
  }

  @Override
  public ChangesProbe createChangesProbe()
  {
    // The probe is a lambda that returns false each time it is asked.
    return () -> false;
  }

  @Override
  public Action createClearPendingChangesAction()
  {
    return new EmptyAction();
  }

  @Override
  public Action createCollectionSyncPointOfFailure(SyncCollection syncCollection, ActionAggregator actionAggregator)
  {
    // No wrapping happens: the aggregator is returned as it is, so nothing adds failure handling
    // around the collection's actions here.
    return actionAggregator;
  }

  /**
   * This and the add, delete and fetch methods below ignore every argument and return a new
   * EmptyAction, so client commands and fetches for such a collection produce no output.
   */
  @Override
  public Action createChangeMailAction(ItemId itemId, MailCommandData mailCommandData)
  {
    return new EmptyAction();
  }

  @Override
  public Action createChangeCalendarAction(ItemId itemId, Optional<String> instanceId, CalendarCommandData data)
  {
    return new EmptyAction();
  }

  @Override
  public Action createChangeTaskAction(ItemId itemId, TaskCommandData taskCommandData)
  {
    return new EmptyAction();
  }

  @Override
  public Action createChangeContactAction(ItemId itemId, ContactCommandData contactCommandData)
  {
    return new EmptyAction();
  }

  @Override
  public Action createAddEmailAction(String clientId, MailCommandData mailCommandData)
  {
    return new EmptyAction();
  }

  @Override
  public Action createAddCalendarAction(String clientId, CalendarCommandData calendarCommandData)
  {
    return new EmptyAction();
  }

  @Override
  public Action createAddTaskAction(String clientId, TaskCommandData taskCommandData)
  {
    return new EmptyAction();
  }

  @Override
  public Action createAddContactAction(String clientId, ContactCommandData contactCommandData)
  {
    return new EmptyAction();
  }

  @Override
  public Action createDeleteItem(String serverId, Optional<String> instanceId, Boolean deleteAsMove)
  {
    return new EmptyAction();
  }

  @Override
  public Action createFetch(String serverId)
  {
    return new EmptyAction();
  }
}
