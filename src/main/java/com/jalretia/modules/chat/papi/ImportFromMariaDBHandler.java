/*
 * Runs the migration of chat data from MariaDB on request. handle first turns the chat database
 * switch on, then starts MariaDbMigrationProcedure with two flags read from the request, and
 * reports either success or the migration's own failure text.
 */
package com.jalretia.modules.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.modules.chat.services.ChatModuleSwitches;
import com.jalretia.modules.chat.utils.MariaDbMigrationProcedure;

public class ImportFromMariaDBHandler extends ZEPAPIHandler
{
  private final MariaDbMigrationProcedure mMariaDbMigrationProcedure;
  private final ChatModuleSwitches mChatModuleSwitches;

  @Inject
  public ImportFromMariaDBHandler(MariaDbMigrationProcedure mariaDbMigrationProcedure, ChatModuleSwitches chatModuleSwitches)
  {
    mMariaDbMigrationProcedure = mariaDbMigrationProcedure;
    this.mChatModuleSwitches = chatModuleSwitches;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse response = new ZEPAPIResponse();
    SwitchConditionNotification condition = new SwitchConditionNotification();
    try {
      // The database switch is turned on, with a new SwitchConditionNotification, before
      // startMigration is called.
      mChatModuleSwitches.getDatabaseSwitch().turnOn(condition);
      mMariaDbMigrationProcedure.startMigration(
              context.getBoolean("ignore_already_migrated", false),
              context.getBoolean("delete_destination_before_import", false)
      );

      response
              .setOk()
              .setMessage("Migration successfully completed");
    } catch(MariaDbMigrationProcedure.MigrationFailed migrationFailed) {
      response
              .setOk(false)
              .setMessage(migrationFailed.getHumanReadableDescription());
    }
    return response;
  }
}
