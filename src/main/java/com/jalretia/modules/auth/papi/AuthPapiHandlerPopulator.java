package com.jalretia.modules.auth.papi;

import com.jalretia.lib.papi.PapiHandlerPopulator;

/**
 * This interface is used to populate handlers relative to Auth operations.
 */
public interface AuthPapiHandlerPopulator extends PapiHandlerPopulator {}
