package com.jalretia.modules.mobile.v2.as.parsers;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyData;
import com.jalretia.modules.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

/**
 * The ApplicationData of an item sent by the device, of one item class.
 */
public interface ApplicationData
{
  boolean hasParsingError();

  Optional<String> getBody();

  Optional<BodyData> getBodyBase();

  /**
   * Hands this data to the interpreter method of its own class.
   */
  <T> T interpret(ApplicationDataInterpreter<T> interpreter, ActionFactoryWithSyncState actionFactory);
}
