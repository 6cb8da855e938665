/*
 * Builds a reply in a Container with the same "ok", "message", "response" and "id" keys as
 * ZEPAPIResponse. The id is mirrored in a field that only setId updates.
 */
package com.jalretia.lib.papi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ZxError;

public class ZEPAPIResponseContainer {
  protected Container mResponse;
  private String mId;

  public ZEPAPIResponseContainer() {
    mResponse = new ContainerImpl();
  }

  /**
   * Uses the given container as the reply store, so keys it already holds stay in the reply.
   */
  public ZEPAPIResponseContainer(Container container) {
    mResponse = container;
  }

  public ZEPAPIResponseContainer setOk() {
    mResponse.putBoolean("ok", true);
    return this;
  }

  public ZEPAPIResponseContainer setOk(final boolean isOk) {
    mResponse.putBoolean("ok", isOk);
    return this;
  }

  public boolean getOk() {
    return mResponse.getBoolean("ok");
  }

  public ZEPAPIResponseContainer setMessage(final String msg) {
    mResponse.putString("message", msg);
    return this;
  }

  public Container getContainer() {
    return mResponse;
  }

  public String toString() {
    return mResponse.toString();
  }

  public static ZEPAPIResponseContainer fromError(final ZxError exception) {
    final ZEPAPIResponseContainer resp = new ZEPAPIResponseContainer();
    resp.getContainer().putBoolean("ok", false);
    // Stores the error's JSON as a string, unlike ZEPAPIHandler.encodeError, which stores the JSON
    // object itself.
    resp.getContainer().putString("error", exception.toJSON().toString());
    return resp;
  }

  public ZEPAPIResponseContainer setResponse(Container response) {
    mResponse.putContainer("response", response);
    return this;
  }

  public ZEPAPIResponseContainer setId(String id) {
    mResponse.putString("id", id);
    mId = id;
    return this;
  }

  public String getId() {
    return mId;
  }
}
