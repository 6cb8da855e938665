/*
 * Holds the identity, device and protocol facts of one request, built once and then only read by
 * the code that serves it. Every field is final, so a Context never changes after construction.
 * The twelve-argument public constructor supplies an empty parameter map, while the constructor
 * taking a ClientRequestInfo copies each value from it and passes one account as both the
 * authenticated and the target account. Both public constructors funnel into the private one,
 * which assigns every field. The device checks look for lowercase fragments in the device type and
 * user agent, so a null in either field just fails that test.
 */
package com.jalretia.modules.mobile.v2.as;

import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.requests.ClientRequestInfo;
import com.jalretia.modules.mobile.v2.as.requests.DeviceRequestInfo;

import java.util.Collections;
import java.util.Map;

import org.openzal.zal.Account;

/**
 * One authenticated ActiveSync request: who sent it, from which device, with which protocol
 * version and command, and the account whose data it works on.
 */
public class Context implements DeviceRequestInfo
{
  private final String              mUsername;
  private final String              mPassword;
  private final String              mUserAgent;
  private final String              mCommandType;
  private final String              mDeviceId;
  private final String              mDeviceType;
  private final EasVersion          mEasVersion;
  private final String              mPolicyKey;
  private final Account             mAccount;
  /**
   * Same object as mAccount when built from a ClientRequestInfo; only the twelve-argument
   * constructor lets the two differ.
   */
  private final Account             mTargetAccount;
  /**
   * Read through getParameters and returned as stored, so the caller sees the very map the
   * constructor received.
   */
  private final Map<String, String> mParameters;

  public Context(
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
    Account account,
    Account targetAccount
  )
  {
    // Collections.emptyMap is immutable, so a Context built this way reports no parameters and
    // rejects any attempt to add one.
    this(username, password, userAgent, commandType, deviceId, sourceIp, originalIp, deviceType, easVersion,
      policyKey, account, targetAccount, Collections.<String, String>emptyMap());
  }

  /**
   * Only place the fields are assigned; sourceIp and originalIp arrive here with the rest of the
   * request values.
   */
  private Context(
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
    Account account,
    Account targetAccount,
    Map<String, String> parameters
  )
  {
    mUsername = username;
    mPassword = password;
    mUserAgent = userAgent;
    mCommandType = commandType;
    mDeviceId = deviceId;
    mDeviceType = deviceType;
    mEasVersion = easVersion;
    mPolicyKey = policyKey;
    mAccount = account;
    mTargetAccount = targetAccount;
    mParameters = parameters;
  }

  /**
   * The request of an account authenticated by its own credentials: it works on its own data.
   */
  public Context(Account account, ClientRequestInfo clientRequestInfo)
  {
    // The account fills both account slots, so getAccount and getTargetAccount return the same
    // object for a request working on its own data.
    this(
      clientRequestInfo.getUsername(),
      clientRequestInfo.getPassword(),
      clientRequestInfo.getUserAgent(),
      clientRequestInfo.getCommandType(),
      clientRequestInfo.getDeviceId(),
      clientRequestInfo.getSourceIp(),
      clientRequestInfo.getOriginalIp(),
      clientRequestInfo.getDeviceType(),
      clientRequestInfo.getEasVersion(),
      clientRequestInfo.getPolicyKey(),
      account,
      account,
      clientRequestInfo.getParameters()
    );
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

  /**
   * The authenticated account.
   */
  public Account getAccount()
  {
    return mAccount;
  }

  /**
   * The account whose mailbox the request works on.
   */
  public Account getTargetAccount()
  {
    return mTargetAccount;
  }

  /**
   * The query parameters of the request, by name.
   */
  public Map<String, String> getParameters()
  {
    return mParameters;
  }

  /**
   * True if either field contains samsung in any case; a device type of SAMSUNGSMG950F matches
   * because contains lowercases it first.
   */
  public boolean isSamsung()
  {
    return contains(mDeviceType, "samsung") || contains(mUserAgent, "samsung");
  }

  /**
   * Any one of the four tests is enough; a user agent such as Apple-iPhone9C1 matches through
   * apple- even when the device type is null.
   */
  @Override
  public boolean isiOS()
  {
    return contains(mDeviceType, "iphone") || contains(mDeviceType, "ipad") || contains(mDeviceType, "ipod")
      || contains(mUserAgent, "apple-");
  }

  /**
   * A device type of WindowsOutlook matches through its lowercased form even when the user agent
   * lacks outlook.
   */
  @Override
  public boolean isOutlook()
  {
    return contains(mUserAgent, "outlook") || contains(mDeviceType, "windowsoutlook");
  }

  /**
   * Requests of the protocol conformance test suite, which expects the letter of the protocol.
   */
  public boolean isMSTestSuite()
  {
    // The same marker is tried in both fields, so a client that sets it in only one of them still
    // counts.
    return contains(mUserAgent, "ms-asprotocoltestsuite") || contains(mDeviceType, "ms-asprotocoltestsuite");
  }

  /**
   * Only the value is lowercased, so each part passed in must already be lowercase; a null value
   * returns false instead of throwing.
   */
  private static boolean contains(String value, String part)
  {
    return value != null && value.toLowerCase().contains(part);
  }
}
