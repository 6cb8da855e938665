/*
 * Checks that a move-all-rooms request naming a destination the handler refuses reports failure
 * and leaves room storage enabled on the local server. The handler, provisioning and server config
 * all come from one injector, and the room-store flag is read before and after the call.
 */
package com.jalretia.modules.chat.papi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.jalretia.boot.JalretiaExtension;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.chat.ChatModule;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openzal.zal.Provisioning;
import org.openzal.zal.extension.ZalExtensionController;

/**
 * Moving all rooms away from this server, as the CLI asks for it.
 */
class MoveAllRoomHandlerTest
{
  @Test
  void aRejectedDestinationLeavesTheLocalRoomStorageAsItWas() throws Exception
  {
    Injector injector = JalretiaExtension.createInjector(new ZalExtensionController());
    Provisioning provisioning = injector.getInstance(Provisioning.class);
    ServerConfig serverConfig = injector.getInstance(ServerConfig.class);
    // The store must start enabled, or the final assertion could pass without the handler having
    // changed anything.
    assertTrue(serverConfig.isRoomStoreEnabled(provisioning.getLocalServer()));

    // Wrapped in a HashMap so the handler receives a mutable map; a bare Map.of would throw on any
    // put.
    Map<String, String> parameters = new HashMap<>(Map.of("destination", "nowhere.test"));
    assertFalse(injector.getInstance(MoveAllRoomHandler.class).handle(new ZEPAPIContext("test", ChatModule.MODULE_NAME,
      "doMoveAllRooms", parameters, null, true, true, false, null, provisioning)).getOk());
    assertTrue(serverConfig.isRoomStoreEnabled(provisioning.getLocalServer()));
  }
}
