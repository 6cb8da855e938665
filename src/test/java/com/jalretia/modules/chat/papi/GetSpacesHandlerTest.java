/*
 * Starts a new in-memory chat database, inserts one space through RoomStatements, and calls the
 * getSpaces handler with a plain context. It then checks that the answer is ok and that its first
 * space carries the inserted name. The database is stopped in finally, even when an assertion
 * fails.
 */
package com.jalretia.modules.chat.papi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalretia.lib.Optional;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.chat.ChatModule;
import com.jalretia.modules.chat.server.db.ChatHsqlDbHandler;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.openzal.zal.lib.ActualClock;

/**
 * Listing the spaces of this server.
 */
class GetSpacesHandlerTest
{
  @Test
  void aListingOfTheSpacesIsMarkedOk() throws Exception
  {
    // A random UUID in the URL gives this run its own in-memory database, so the space inserted
    // here is the only one.
    ChatHsqlDbHandler dbHandler = new ChatHsqlDbHandler("jdbc:hsqldb:mem:" + UUID.randomUUID(), "SA", "");
    dbHandler.start();
    try
    {
      RoomStatements roomStatements = new RoomStatements(dbHandler, new ActualClock());
      roomStatements.insertSpace("space1@example.com", "Projects", Optional.of("work"), Optional.empty(),
        List.of("owner1"), Optional.of("example.com"), Optional.empty());

      ZEPAPIResponse response = new GetSpacesHandler(roomStatements).handle(new ZEPAPIContext("test",
        ChatModule.MODULE_NAME, "getSpaces", new HashMap<>(), null, true, true, false, null, null));

      // optBoolean falls back to false, so a reply without "ok" fails too, and the whole JSON is
      // shown as the message.
      assertTrue(response.json().optBoolean("ok", false), response.json().toString());
      assertEquals("Projects", response.json().getJSONObject("response").getJSONArray("spaces").getJSONObject(0)
        .getString("name"));
    }
    finally
    {
      dbHandler.stop();
    }
  }
}
