/*
 * Contract for sending a JSON request, optionally aimed at a nested host and carrying raw bytes,
 * and getting a JSON reply back.
 */
package com.jalretia.zxcli.executors;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;

public interface ZxCommandExecutor {
  JSONObject doRequest(final JSONObject request, final String nestedHost) throws ZxError;
  JSONObject doRequest(final JSONObject jsonRequest, final String nestedHost, final byte[] requestData) throws ZxError;
}
