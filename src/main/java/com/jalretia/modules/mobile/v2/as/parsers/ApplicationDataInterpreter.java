/*
 * One interpret overload for each of the five item classes: mail, calendar, task, note and
 * contact. ApplicationData.interpret calls the overload that matches its own class, so a caller
 * turns any item data into a T without testing its class, and an item class is added by adding an
 * overload here.
 */
package com.jalretia.modules.mobile.v2.as.parsers;

import com.jalretia.modules.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.NoteCommandData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

/**
 * Turns the ApplicationData of each item class into a T.
 */
public interface ApplicationDataInterpreter<T>
{
  T interpret(MailCommandData mailCommandData, ActionFactoryWithSyncState actionFactory);

  T interpret(CalendarCommandData calendarCommandData, ActionFactoryWithSyncState actionFactory);

  T interpret(TaskCommandData taskCommandData, ActionFactoryWithSyncState actionFactory);

  T interpret(NoteCommandData noteCommandData, ActionFactoryWithSyncState actionFactory);

  T interpret(ContactCommandData contactCommandData, ActionFactoryWithSyncState actionFactory);
}
