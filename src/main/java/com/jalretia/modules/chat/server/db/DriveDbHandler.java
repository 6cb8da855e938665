package com.jalretia.modules.chat.server.db;

import com.jalretia.lib.db.DbHandler;

/**
 * Connections to the drive database. It has a type of its own so that it can be bound and injected
 * apart from the other databases.
 */
public interface DriveDbHandler extends DbHandler
{
}
