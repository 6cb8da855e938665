/*
 * Sends an internal chat event of a given type, marked with the API version range it needs.
 */
package com.jalretia.modules.chat.v3.server.destinations;

import com.jalretia.lib.Container;

public interface EventDeliver
{
  void deliverInternalEvent(String type,
                            int minApiVersion,
                            int maxApiVersion,
                            final Container data);
}
