/*
 * Holds the values read from one ActiveSync HTTP request. The constructor sets each of them once,
 * and the getters hand them back as they are. The only step between input and storage wraps the
 * query parameters in a read-only view.
 */
package com.jalretia.modules.mobile.v2.as.requests;

import com.jalretia.modules.mobile.easfilter.EasVersion;

import java.util.Collections;
import java.util.Map;

/**
 * What an ActiveSync HTTP request says of itself: credentials, command, device, protocol version,
 * policy key, addresses and the other query parameters.
 */
public class ClientRequestInfo
{
  private final String              mUsername;
  private final String              mPassword;
  private final String              mUserAgent;
  private final String              mCommandType;
  private final String              mDeviceId;
  private final String              mSourceIp;
  private final String              mOriginalIp;
  private final String              mDeviceType;
  private final EasVersion          mEasVersion;
  private final String              mPolicyKey;
  private final Map<String, String> mParameters;

  public ClientRequestInfo(
    String username,
    String password,
    String userAgent,
    String commandType,
    String deviceId,
    String sourceIp,
    String originalIp,
    String deviceType,
    EasVersion easVersion,
    String policyKey,
    Map<String, String> parameters
  )
  {
    mUsername = username;
    mPassword = password;
    mUserAgent = userAgent;
    mCommandType = commandType;
    mDeviceId = deviceId;
    mSourceIp = sourceIp;
    mOriginalIp = originalIp;
    mDeviceType = deviceType;
    mEasVersion = easVersion;
    mPolicyKey = policyKey;
    // Wraps the caller's map rather than copying it. Holders of getParameters cannot change it,
    // but later changes the caller makes to its own map show through. A null map makes
    // unmodifiableMap throw NullPointerException.
    mParameters = Collections.unmodifiableMap(parameters);
  }

  public String getUsername()
  {
    return mUsername;
  }

  public String getPassword()
  {
    return mPassword;
  }

  public String getUserAgent()
  {
    return mUserAgent;
  }

  public String getCommandType()
  {
    return mCommandType;
  }

  public String getDeviceId()
  {
    return mDeviceId;
  }

  public String getSourceIp()
  {
    return mSourceIp;
  }

  public String getOriginalIp()
  {
    return mOriginalIp;
  }

  public String getDeviceType()
  {
    return mDeviceType;
  }

  public EasVersion getEasVersion()
  {
    return mEasVersion;
  }

  public String getPolicyKey()
  {
    return mPolicyKey;
  }

  public Map<String, String> getParameters()
  {
    // Returns the read-only view, so put or remove on it throws UnsupportedOperationException.
    return mParameters;
  }
}
