/*
 * Factory that builds a ConfigCommandHandler bound to the given ConfigType.
 */
package com.jalretia.modules.config.papi;

import com.jalretia.lib.provisioning.ConfigType;

public interface ConfigCommandHandlerProvider
{
  ConfigCommandHandler create( ConfigType configType );
}
