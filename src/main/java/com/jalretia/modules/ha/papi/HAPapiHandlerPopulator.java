/*
 * Declares the populator type through which the HA module's handlers are registered.
 */
package com.jalretia.modules.ha.papi;

import com.jalretia.lib.papi.PapiHandlerPopulator;

public interface HAPapiHandlerPopulator extends PapiHandlerPopulator {
}
