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

/**
 * Builds the actions of one collection of a Sync, all working on the same sync state: those that
 * answer the device with the old or the new key, those that send the server's changes, those that
 * apply the device's commands, and the one that keeps the new state.
 */
public interface ActionFactoryWithSyncState
{
  /**
   * Remembers, for the duration of the collection, what the host of a shared folder needs.
   */
  Action StoreRemoteInformation();

  Action ClearRemoteInformation();

  /**
   * Answers with the key the device sent: nothing changed.
   */
  Action createEncodeOldSyncStateAction();

  /**
   * Answers with the new key of the state being built.
   */
  Action createEncodeUpdatedSyncStateAction();

  Action createWriteSyncStateAction();

  /**
   * Sets how many items the collection may send in this response.
   */
  Action createWindowSizeCounterNotifier(int windowSize);

  /**
   * Sends the server's changes of the collection.
   */
  Action createCollectionSyncAction();

  ChangesProbe createChangesProbe();

  Action createClearPendingChangesAction();

  /**
   * Runs the actions of a collection so that a failure answers that collection alone with an
   * error status instead of failing the whole response.
   */
  Action createCollectionSyncPointOfFailure(SyncCollection syncCollection, ActionAggregator actionAggregator);

  Action createChangeMailAction(ItemId itemId, MailCommandData mailCommandData);

  Action createChangeCalendarAction(ItemId itemId, Optional<String> instanceId, CalendarCommandData calendarCommandData);

  Action createChangeTaskAction(ItemId itemId, TaskCommandData taskCommandData);

  Action createChangeContactAction(ItemId itemId, ContactCommandData contactCommandData);

  Action createAddEmailAction(String clientId, MailCommandData mailCommandData);

  Action createAddCalendarAction(String clientId, CalendarCommandData calendarCommandData);

  Action createAddTaskAction(String clientId, TaskCommandData taskCommandData);

  Action createAddContactAction(String clientId, ContactCommandData contactCommandData);

  Action createDeleteItem(String serverId, Optional<String> instanceId, Boolean deleteAsMove);

  Action createFetch(String serverId);
}
