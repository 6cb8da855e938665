/*
 * Plain container for the values of a settings Set: the Oof state, the outbound SMS flag, start
 * and end times, a password, device details and an Oof object. Unlike the parsed classes in this
 * package, it stores raw ints and strings without Optional wrapping. Any string field can
 * therefore be null, while the two int fields always hold a value.
 */
package com.jalretia.modules.mobile.v2.as.parsers.settings;

public class SetData {

  private final int mOofState;
  private final int mEnableOutboundSms;
  private final String mStartTime;
  private final String mEndTime;
  private final String mPassword;
  private final String mModel;
  private final String mImei;
  private final String mFriendlyName;
  private final String mOs;
  private final String mOsLanguages;
  private final String mPhoneNumber;
  private final String mUserAgent;
  private final String mMobileOperator;
  private final Oof mOof;

  /**
   * The constructor stores each argument as given and does no checking or conversion.
   */
  public SetData(int oofState, int enableOutboundSms, String startTime, String endTime,
      String password, String model, String imei, String friendlyName, String os,
      String osLanguages,
      String phoneNumber, String userAgent, String mobileOperator, Oof oof) {
    mOofState = oofState;
    mEnableOutboundSms = enableOutboundSms;
    mStartTime = startTime;
    mEndTime = endTime;
    mPassword = password;
    mModel = model;
    mImei = imei;
    mFriendlyName = friendlyName;
    mOs = os;
    mOsLanguages = osLanguages;
    mPhoneNumber = phoneNumber;
    mUserAgent = userAgent;
    mMobileOperator = mobileOperator;
    mOof = oof;
  }

  /**
   * The stored int is returned boxed as an Integer, so the result is never null even though the
   * type allows it.
   */
  public Integer getOofState() {
    return mOofState;
  }

  /**
   * This getter is boxed in the same way as getOofState and likewise never returns null.
   */
  public Integer getEnableOutboundSms() {
    return mEnableOutboundSms;
  }

  public String getStartTime() {
    return mStartTime;
  }

  public String getEndTime() {
    return mEndTime;
  }

  public String getPassword() {
    return mPassword;
  }

  public String getModel() {
    return mModel;
  }

  public String getImei() {
    return mImei;
  }

  public String getFriendlyName() {
    return mFriendlyName;
  }

  public String getOs() {
    return mOs;
  }

  public String getOsLanguages() {
    return mOsLanguages;
  }

  public String getPhoneNumber() {
    return mPhoneNumber;
  }

  public String getUserAgent() {
    return mUserAgent;
  }

  public String getMobileOperator() {
    return mMobileOperator;
  }

  /**
   * This returns the whole stored Oof, including both its Get and Set parts.
   */
  public Oof getOofMessage() {
    return mOof;
  }
}
