/*
 * Lifecycle contract for a server module: start and stop, license-change and boot-complete
 * callbacks, and whether it runs in Mig mode.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.papi.ZEPublicAPI;

import javax.annotation.Nonnull;

public interface Module extends ZEPublicAPI
{
  void startServerMode() throws ZxError;

  void stop() throws ZxError;

  @Override
  @Nonnull
  String getModuleName();

  void licenseChanged();

  boolean isEnabledOnMigMode();

  void onBootComplete();
}
