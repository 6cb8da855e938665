/*
 * Holds the optional parts a Settings request can combine in one call and sends itself to the
 * interpreter's Settings overload. Each part is its own Optional, so one request may carry any mix
 * of them.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.modules.mobile.v2.as.parsers.settings.Oof;

/**
 * A Settings request.
 */
public class SettingsCommand implements Command
{
  private final Optional<DeviceInformation> mDeviceInformation;
  /**
   * Being optional, an absent flag and a present false are separate states for the interpreter to
   * handle.
   */
  private final Optional<Boolean> mGetUserInformation;
  private final Optional<Oof> mOof;
  private final Optional<String> mDevicePassword;

  public SettingsCommand(
    Optional<DeviceInformation> deviceInformation,
    Optional<Boolean> getUserInformation,
    Optional<Oof> oof,
    Optional<String> devicePassword
  )
  {
    mDeviceInformation = deviceInformation;
    mGetUserInformation = getUserInformation;
    mOof = oof;
    mDevicePassword = devicePassword;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public Optional<DeviceInformation> getDeviceInformation()
  {
    return mDeviceInformation;
  }

  public Optional<Boolean> getGetUserInformation()
  {
    return mGetUserInformation;
  }

  public Optional<Oof> getOof()
  {
    return mOof;
  }

  public Optional<String> getDevicePassword()
  {
    return mDevicePassword;
  }
}
