/*
 * The config module's PapiHandlerPopulator type; it adds no methods of its own.
 */
package com.jalretia.modules.config.papi;

import com.jalretia.lib.papi.PapiHandlerPopulator;

public interface ConfigPapiHandlerPopulator extends PapiHandlerPopulator
{
}
