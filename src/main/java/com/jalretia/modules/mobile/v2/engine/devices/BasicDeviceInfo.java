/*
 * Immutable value holding what a device reports about itself, set once by the constructor and read
 * back through getters; DbDeviceInfo extends it with the stored columns.
 */
package com.jalretia.modules.mobile.v2.engine.devices;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.easfilter.EasVersion;

/**
 * What a device tells about itself: its id and type, the client it runs and the protocol version
 * it speaks, and what it sent as device information.
 */
public class BasicDeviceInfo
{
  /**
   * Together with mDeviceId this identifies the device; DbDeviceInfo's equality and hash rest on
   * these two alone.
   */
  private final String           mAccountId;
  private final String           mDeviceId;
  private final String           mDeviceType;
  private final String           mUserAgent;
  private final EasVersion       mEasVersion;
  /**
   * Fields the device may never have reported are held as Optional, so each reader picks its own
   * default, as DeviceExtractor does with an empty string.
   */
  private final Optional<String> mModel;
  private final Optional<String> mImei;
  private final Optional<String> mOs;
  private final Optional<String> mOsLanguage;
  private final Optional<String> mFriendlyName;
  private final Optional<String> mPhoneNumber;

  public BasicDeviceInfo(
    String accountId,
    String deviceId,
    String deviceType,
    String userAgent,
    EasVersion easVersion,
    Optional<String> model,
    Optional<String> imei,
    Optional<String> os,
    Optional<String> osLanguage,
    Optional<String> friendlyName,
    Optional<String> phoneNumber
  )
  {
    // Values are kept exactly as given, with no checks; DeviceExtractor calls optValue on the
    // optional ones, so an unreported field is passed as an empty Optional, not null.
    mAccountId = accountId;
    mDeviceId = deviceId;
    mDeviceType = deviceType;
    mUserAgent = userAgent;
    mEasVersion = easVersion;
    mModel = model;
    mImei = imei;
    mOs = os;
    mOsLanguage = osLanguage;
    mFriendlyName = friendlyName;
    mPhoneNumber = phoneNumber;
  }

  public String getAccountId()
  {
    return mAccountId;
  }

  public String getDeviceId()
  {
    return mDeviceId;
  }

  public String getDeviceType()
  {
    return mDeviceType;
  }

  public String getUserAgent()
  {
    return mUserAgent;
  }

  public EasVersion getEasVersion()
  {
    return mEasVersion;
  }

  public Optional<String> getModel()
  {
    return mModel;
  }

  public Optional<String> getImei()
  {
    return mImei;
  }

  public Optional<String> getOs()
  {
    return mOs;
  }

  public Optional<String> getOsLanguage()
  {
    return mOsLanguage;
  }

  public Optional<String> getFriendlyName()
  {
    return mFriendlyName;
  }

  public Optional<String> getPhoneNumber()
  {
    return mPhoneNumber;
  }
}
