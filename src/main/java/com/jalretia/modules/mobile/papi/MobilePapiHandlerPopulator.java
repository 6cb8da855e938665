/*
 * Mobile module's own handler-populator type, adding no members to PapiHandlerPopulator.
 */
package com.jalretia.modules.mobile.papi;

import com.jalretia.lib.papi.PapiHandlerPopulator;

public interface MobilePapiHandlerPopulator extends PapiHandlerPopulator
{
}
