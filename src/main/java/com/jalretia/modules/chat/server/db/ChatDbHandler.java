package com.jalretia.modules.chat.server.db;

import com.jalretia.lib.db.DbHandler;
import com.tordara.jalretia.modules.chat.server.db.providers.DbInfo;

/**
 * Connections to the chat database, plus the schema version it holds.
 */
public interface ChatDbHandler extends DbHandler
{
  /**
   * Version 0 means the database has no chat schema yet.
   */
  DbInfo getDatabaseInfo();
}
