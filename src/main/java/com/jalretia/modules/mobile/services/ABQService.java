package com.jalretia.modules.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.mobile.abq.ABQMode;
import com.jalretia.modules.mobile.abq.DeviceStatus;
import com.jalretia.modules.mobile.services.abq.ABQKey;
import com.jalretia.modules.mobile.services.abq.ABQRegExpRepository;
import com.jalretia.modules.mobile.services.abq.ABQRepository;
import com.jalretia.modules.mobile.v2.as.Context;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Optional;

import org.openzal.zal.Account;

/**
 * Decides whether a device may synchronize (ActiveSync quarantine). A device keeps the status an
 * administrator gave it, for the account or for any account; otherwise the first rule of the
 * account's domain (then the global rules) whose pattern matches its id decides; otherwise the
 * ABQ mode of the account does: permissive and disabled allow it, interactive quarantines it until
 * an administrator decides, strict blocks it. Its start registers the stores of the devices and
 * of the rules, its stop removes them.
 */
@Singleton
public class ABQService implements Service
{
  private final ABQRepository       mABQRepository;
  private final ABQRegExpRepository mABQRegExpRepository;
  private final ConfigProvider      mConfigProvider;

  @Inject
  public ABQService(ABQRepository abqRepository, ABQRegExpRepository abqRegExpRepository, ConfigProvider configProvider)
  {
    mABQRepository = abqRepository;
    mABQRegExpRepository = abqRegExpRepository;
    mConfigProvider = configProvider;
  }

  @Override
  public void start()
  {
    mABQRepository.registerStore();
    mABQRegExpRepository.registerStore();
  }

  @Override
  public void stop()
  {
    mABQRegExpRepository.unregisterStore();
    mABQRepository.unregisterStore();
  }

  /**
   * The status of the device of a request. A device the mode quarantines or blocks, and that no
   * one decided on yet, is recorded with its account, type and client, so that an administrator
   * can list and allow it.
   */
  public DeviceStatus processDeviceStatus(Context context)
  {
    Account account = context.getAccount();
    ABQMode mode = mConfigProvider.getAccountConfig().getABQMode(account);
    if (mode == ABQMode.Disabled)
    {
      return DeviceStatus.Allowed;
    }
    ABQKey key = new ABQKey(context.getDeviceId(), Optional.of(account.getId()));
    Optional<DeviceStatus> stored = mABQRepository.readDeviceStatus(key);
    if (stored.isPresent())
    {
      return stored.get();
    }
    Optional<DeviceStatus> matched = mABQRegExpRepository.matchDeviceForStatus(context.getDeviceId(), account.getDomainId());
    if (matched.isPresent())
    {
      return matched.get();
    }
    DeviceStatus status = statusForMode(mode);
    if (status != DeviceStatus.Allowed)
    {
      mABQRepository.setDeviceStatus(ABQKey.fromDeviceId(context.getDeviceId()), account.getId(), context.getDeviceType(),
          context.getEasVersion(), context.getUserAgent(), status)
        .ifFailure(exception -> ZELog.mobile.warn("Unable to record device " + context.getDeviceId() + ": "
          + ZEUtils.exceptionToString(exception)));
    }
    return status;
  }

  /**
   * The status of a device for an account, without recording anything.
   */
  public DeviceStatus computeDeviceStatus(String deviceId, Account account)
  {
    ABQMode mode = mConfigProvider.getAccountConfig().getABQMode(account);
    if (mode == ABQMode.Disabled)
    {
      return DeviceStatus.Allowed;
    }
    Optional<DeviceStatus> stored = mABQRepository.readDeviceStatus(new ABQKey(deviceId, Optional.of(account.getId())));
    if (stored.isPresent())
    {
      return stored.get();
    }
    return mABQRegExpRepository.matchDeviceForStatus(deviceId, account.getDomainId()).orElse(statusForMode(mode));
  }

  /**
   * @throws RuntimeException when the status cannot be stored
   */
  public void setDeviceStatus(ABQKey key, DeviceStatus status)
  {
    mABQRepository.setDeviceStatus(key, status).getOrThrow();
  }

  /**
   * @throws RuntimeException when the device cannot be removed
   */
  public void deleteDevice(ABQKey key)
  {
    mABQRepository.deleteDevice(key).getOrThrow();
  }

  static DeviceStatus statusForMode(ABQMode mode)
  {
    switch (mode)
    {
      case Interactive:
        return DeviceStatus.Quarantined;
      case Strict:
        return DeviceStatus.Blocked;
      default:
        return DeviceStatus.Allowed;
    }
  }
}
