/*
 * Immutable record of the device details read by DeviceInformationParser, mostly strings plus one
 * boolean for outbound SMS. Each value arrives already wrapped in an Optional, and the getters
 * return those same Optional objects.
 */
package com.jalretia.modules.mobile.v2.as.parsers.settings;

import com.jalretia.lib.Optional;

public class DeviceInformation {

  private final Optional<String> mModel;
  private final Optional<String> mImei;
  private final Optional<String> mFriendlyName;
  private final Optional<String> mOs;
  private final Optional<String> mOsLanguage;
  private final Optional<String> mPhoneNumber;
  private final Optional<String> mUserAgent;
  /**
   * Holds true only when the parsed integer was exactly 1, so any other integer gives false.
   */
  private final Optional<Boolean> mEnableOutboundSms;
  private final Optional<String> mMobileOperator;

  /**
   * The given Optional instances are stored as they are; the parser builds each one from a local
   * that stays null when its tag was absent or had no content.
   */
  public DeviceInformation(Optional<String> model, Optional<String> imei,
      Optional<String> friendlyName, Optional<String> os, Optional<String> osLanguage,
      Optional<String> phoneNumber, Optional<String> userAgent,
      Optional<Boolean> enableOutboundSms, Optional<String> mobileOperator) {
    mModel = model;
    mImei = imei;
    mFriendlyName = friendlyName;
    mOs = os;
    mOsLanguage = osLanguage;
    mPhoneNumber = phoneNumber;
    mUserAgent = userAgent;
    mEnableOutboundSms = enableOutboundSms;
    mMobileOperator = mobileOperator;
  }

  public Optional<String> getModel() {
    return mModel;
  }

  public Optional<String> getImei() {
    return mImei;
  }

  public Optional<String> getFriendlyName() {
    return mFriendlyName;
  }

  public Optional<String> getOs() {
    return mOs;
  }

  public Optional<String> getOsLanguage() {
    return mOsLanguage;
  }

  public Optional<String> getPhoneNumber() {
    return mPhoneNumber;
  }

  public Optional<String> getUserAgent() {
    return mUserAgent;
  }

  public Optional<Boolean> getEnableOutboundSms() {
    return mEnableOutboundSms;
  }

  public Optional<String> getMobileOperator() {
    return mMobileOperator;
  }
}
