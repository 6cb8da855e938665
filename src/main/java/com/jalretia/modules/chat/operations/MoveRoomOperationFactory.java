/*
 * Creates move operations: createSingleMoveRoom takes the room, the destination and the extra
 * notification targets that MoveRoomOperationSender receives as its @Assisted constructor
 * arguments.
 */
package com.jalretia.modules.chat.operations;

import java.util.List;
import java.util.Set;

import org.openzal.zal.Server;

public interface MoveRoomOperationFactory
{
  MoveRoomOperationSender createSingleMoveRoom(String roomIdentifier, Server destination, Set<String> notifyTargets);
  MoveAllRoomOperationSender createMoveAllRooms(List<Server> destinations, Set<String> notifyTargets);
}
