/*
 * Holds a Provision request's device information, the policy part and a wipe acknowledgement, each
 * optional, and sends itself to the interpreter's Provision overload. The nested enum turns the
 * numeric wipe status into one of two values.
 */
package com.jalretia.modules.mobile.v2.as.commands;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.provisionutils.Policy;
import com.jalretia.modules.mobile.v2.as.parsers.settings.DeviceInformation;

/**
 * A Provision request.
 */
public class ProvisionCommand implements Command
{
  private final Optional<DeviceInformation> mDeviceInformation;
  private final Optional<Policy> mPolicy;
  private final Optional<WipeStatus> mWipeStatus;

  public ProvisionCommand(
    Optional<DeviceInformation> deviceInformation,
    Optional<Policy> policy,
    Optional<WipeStatus> wipeStatus
  )
  {
    mDeviceInformation = deviceInformation;
    mPolicy = policy;
    mWipeStatus = wipeStatus;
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

  public Optional<Policy> getPolicy()
  {
    return mPolicy;
  }

  public Optional<WipeStatus> getWipeStatus()
  {
    return mWipeStatus;
  }

  /**
   * The device's acknowledgement of a remote wipe.
   */
  public enum WipeStatus
  {
    Success,
    Failure;

    /**
     * Only code 1 gives Success; every other value, such as 0, 2 or a negative number, gives
     * Failure.
     */
    public static WipeStatus fromCode(int code)
    {
      return code == 1 ? Success : Failure;
    }
  }
}
