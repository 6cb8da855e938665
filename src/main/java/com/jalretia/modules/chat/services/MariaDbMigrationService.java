package com.jalretia.modules.chat.services;

import com.google.inject.Inject;
import com.jalretia.lib.switches.Service;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.utils.MariaDbMigrationProcedure;

/**
 * At start copies the chat data of the old MariaDB database into HSQLDB, once. A failed copy
 * leaves HSQLDB as it was and the module goes on; the import can be run again by hand.
 */
public class MariaDbMigrationService implements Service
{
  private final MariaDbMigrationProcedure mMariaDbMigrationProcedure;

  @Inject
  public MariaDbMigrationService(MariaDbMigrationProcedure mariaDbMigrationProcedure)
  {
    mMariaDbMigrationProcedure = mariaDbMigrationProcedure;
  }

  @Override
  public void start() throws ServiceStartException
  {
    try
    {
      mMariaDbMigrationProcedure.startAutomaticMigration();
    }
    catch( MariaDbMigrationProcedure.MigrationFailed e )
    {
      ZELog.chat.warn(e.getHumanReadableDescription());
    }
  }

  @Override
  public void stop()
  {
  }
}
