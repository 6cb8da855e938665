/*
 * Carries a remote action between servers as one JSON string. The public constructor captures the
 * device fields from a Context and the current window size count, and serialize writes them out.
 * deserialize reads them back through the private constructor, and toContext rebuilds a Context on
 * the receiving server from the two account ids.
 */
package com.jalretia.modules.mobile.v2.engine.actions.remote;

import com.jalretia.lib.Container;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.engine.utils.WindowSizeCounter;


import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * What a server asks the server of a shared folder's owner: the action, its parameters, the
 * device it serves and how many items that device already got in this Sync.
 */
public class RemoteActionRequest
{
  private final Container         mParameters;
  private final RemoteActionType  mType;
  private final String            mDeviceId;
  private final String            mDeviceType;
  private final String            mUserAgent;
  private final EasVersion        mEasVersion;
  private final String            mRemoteAccountId;
  private final String            mLocalAccountId;
  private final int               mWindowSizeCount;

  public RemoteActionRequest(
    Container parameters,
    RemoteActionType type,
    Context context,
    String remoteAccountId,
    String localAccountId,
    WindowSizeCounter windowSizeCounter
  )
  {
    // The counter is read once here; later changes to it are not carried.
    this(parameters, type, context.getDeviceId(), context.getDeviceType(), context.getUserAgent(), context.getEasVersion(),
      remoteAccountId, localAccountId, windowSizeCounter.get());
  }

  private RemoteActionRequest(Container parameters, RemoteActionType type, String deviceId, String deviceType,
                              String userAgent, EasVersion easVersion, String remoteAccountId, String localAccountId,
                              int windowSizeCount)
  {
    mParameters = parameters;
    mType = type;
    mDeviceId = deviceId;
    mDeviceType = deviceType;
    mUserAgent = userAgent;
    mEasVersion = easVersion;
    mRemoteAccountId = remoteAccountId;
    mLocalAccountId = localAccountId;
    mWindowSizeCount = windowSizeCount;
  }

  /**
   * Parameters are nested as their own JSON string, the type as its enum name and the EAS version
   * through toString.
   */
  public String serialize()
  {
    JSONObject json = new JSONObject();
    json.put("parameters", mParameters.toJsonString());
    json.put("type", mType.name());
    json.put("deviceId", mDeviceId);
    json.put("deviceType", mDeviceType);
    json.put("userAgent", mUserAgent);
    json.put("easVersion", mEasVersion.toString());
    json.put("remoteAccountId", mRemoteAccountId);
    json.put("localAccountId", mLocalAccountId);
    json.put("windowSizeCount", mWindowSizeCount);
    return json.toString();
  }

  public static RemoteActionRequest deserialize(String value) throws JSONException
  {
    // Every key written by serialize is read back; a type name that is not a RemoteActionType
    // constant makes valueOf throw IllegalArgumentException.
    JSONObject json = JSONObject.fromString(value);
    return new RemoteActionRequest(
      ZEUtils.buildContainer(json.getString("parameters")),
      RemoteActionType.valueOf(json.getString("type")),
      json.getString("deviceId"),
      json.getString("deviceType"),
      json.getString("userAgent"),
      new EasVersion(json.getString("easVersion")),
      json.getString("remoteAccountId"),
      json.getString("localAccountId"),
      json.getInt("windowSizeCount")
    );
  }

  public Container getParameters()
  {
    return mParameters;
  }

  public RemoteActionType getType()
  {
    return mType;
  }

  public int getWindowSizeCount()
  {
    return mWindowSizeCount;
  }

  /**
   * The context of the device on this server: it acts as its own account on the owner's mailbox.
   */
  public Context toContext(Provisioning provisioning)
  {
    // The local id gives the device's account; the account from the remote id is passed last,
    // right after it.
    Account account = provisioning.getAccountById(mLocalAccountId);
    Account owner = provisioning.getAccountById(mRemoteAccountId);
    // A missing local account leaves its name empty and passes null as the account. Fields the
    // request does not carry are empty strings, and the type's name fills one of the string slots.
    return new Context(account == null ? "" : account.getName(), "", mUserAgent, mType.name(), mDeviceId, "", "",
      mDeviceType, mEasVersion, "", account, owner);
  }
}
