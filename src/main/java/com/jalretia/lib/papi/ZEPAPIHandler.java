/*
 * Base for public API request handlers: a subclass turns a ZEPAPIContext into a ZEPAPIResponse and
 * may override the two policy flags, both false by default. The deprecated static helpers build
 * failure responses by setting "ok" to false and storing error.toJSON() under "exception" or
 * "error". A Throwable is wrapped first: in UnknownException when no response is given, in
 * GenericError when writing into an existing one. ZEPAPIResponse.fromError and fromException call
 * into these helpers.
 */
package com.jalretia.lib.papi;

import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;

public abstract class ZEPAPIHandler
{
  public abstract ZEPAPIResponse handle(ZEPAPIContext ctx) throws ZxError, JSONException;

  @Deprecated
  public static ZEPAPIResponse encodeException(Throwable throwable) { return encodeException(new UnknownException(throwable)); }

  @Deprecated
  private static ZEPAPIResponse encodeException(ZxError error) {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.json().put("ok", false);
    resp.json().put("exception", error.toJSON());
    return resp;
  }

  @Deprecated
  public static ZEPAPIResponse encodeError(ZxError error)
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.json().put("ok", false);
    resp.json().put("error", error.toJSON());
    return resp;
  }

  @Deprecated
  public static ZEPAPIResponse encodeException(ZEPAPIResponse resp, final ZxError error) {
    resp.json().put("ok", false);
    resp.json().put("exception", error.toJSON());
    return resp;
  }

  @Deprecated
  public static ZEPAPIResponse encodeException(ZEPAPIResponse resp, final Throwable throwable) { return encodeException(resp, new GenericError(throwable)); }

  @Deprecated
  public static ZEPAPIResponse encodeError(ZEPAPIResponse resp, final ZxError error)
  {
    resp.json().put("ok", false);
    resp.json().put("error", error.toJSON());
    return resp;
  }

  /**
   * Returns false unless a subclass overrides it.
   */
  public boolean needsModuleEnabled() {
    return false;
  }

  public boolean allowDelegatedAdmin(final ZEPAPIContext ctx) { return false; }
}
