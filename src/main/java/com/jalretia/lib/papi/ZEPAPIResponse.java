/*
 * Wraps a JSONObject reply made of the keys "ok", "message", "response" and "id", with chaining
 * setters and static success and failure builders. The public constructor leaves "ok" unset, while
 * the private one used by success, ok and fail sets it. writeHack replaces the whole toString
 * output with a raw string and ignores the JSON entirely. The id is also mirrored in a field that
 * only setId updates.
 */
package com.jalretia.lib.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

public class ZEPAPIResponse
{
  public static final String OK_KEY = "ok";
  public static final String MESSAGE_KEY = "message";
  public static final String RESPONSE_KEY = "response";
  public static final String ID_KEY = "id";

  protected JSONObject mResponse = new JSONObject();

  /**
   * When set, toString returns this text instead of the JSON.
   */
  protected String mHackString = null;
  /**
   * Updated only by setId, so set and fromJson leave it unchanged even when the new JSON contains
   * an "id" key.
   */
  private String mId;

  public ZEPAPIResponse()
  {
  }

  private ZEPAPIResponse(final boolean oK)
  {
    mResponse.put(OK_KEY, oK);
  }

  /**
   * Replaces the whole object, dropping any "ok", "message" or other keys already set.
   */
  public void set(JSONObject obj)
  {
    mResponse = obj;
  }

  public ZEPAPIResponse setOk()
  {
    mResponse.put(OK_KEY, true);
    return this;
  }

  public ZEPAPIResponse setOk(final boolean isOk)
  {
    mResponse.put(OK_KEY, isOk);
    return this;
  }

  public boolean getOk() throws JSONException
  {
    return mResponse.getBoolean(OK_KEY);
  }

  public ZEPAPIResponse setMessage(final String msg)
  {
    mResponse.put(MESSAGE_KEY, msg);
    return this;
  }

  public JSONObject json()
  {
    return mResponse;
  }

  public void writeHack(String msg)
  {
    mHackString = msg;
  }

  public String toString()
  {
    if (mHackString != null)
    {
      return mHackString;
    } else
    {
      return mResponse.toString();
    }
  }

  public static ZEPAPIResponse fromJson(JSONObject object) {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.set(object);
    return resp;
  }

  public static ZEPAPIResponse fromError(final ZxError exception) { return ZEPAPIHandler.encodeError(exception); }

  public static ZEPAPIResponse fromException(final Throwable exception) { return ZEPAPIHandler.encodeException(exception); }

  public ZEPAPIResponse setResponse(JSONObject response)
  {
    mResponse.put(RESPONSE_KEY, response);
    return this;
  }

  public ZEPAPIResponse setResponse(JSONArray response)
  {
    mResponse.put(RESPONSE_KEY, response);
    return this;
  }

  public ZEPAPIResponse setId(String id)
  {
    mResponse.put(ID_KEY, id);
    mId = id;
    return this;
  }

  public String getId() {
    return mId;
  }

  public static ZEPAPIResponse success(JSONObject res)
  {
    return (new ZEPAPIResponse(true)).setResponse(res);
  }

  public static ZEPAPIResponse success(String message)
  {
    return (new ZEPAPIResponse(true)).setMessage(message);
  }

  public static ZEPAPIResponse ok()
  {
    // Gives {"ok": true, "message": "ok"}.
    return (new ZEPAPIResponse(true)).setMessage("ok");
  }

  public static ZEPAPIResponse fail(JSONObject res)
  {
    return (new ZEPAPIResponse(false)).setResponse(res);
  }

  public static ZEPAPIResponse fail(String message)
  {
    return (new ZEPAPIResponse(false)).setMessage(message);
  }
}
