package com.jalretia.lib;

import com.jalretia.lib.json.JSONObject;

/**
 * Serves one kind of request arriving over a ZELink stream: match tells whether the action is
 * this handler's, exec answers it on the stream.
 */
public interface ZxLinkRequestHandler
{
  boolean match(String action);

  void exec(ZELinkStream stream, JSONObject request) throws Exception;
}
