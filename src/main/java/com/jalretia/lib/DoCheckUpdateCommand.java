/*
 * Declares an update-check command whose two execute variants return JSON, one taking a
 * version-registration flag.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.UnableToCheckUpdatesError;
import com.jalretia.lib.json.JSONObject;

public interface DoCheckUpdateCommand {

  JSONObject execute() throws UnableToCheckUpdatesError;

  JSONObject execute(boolean shouldRegisterVersion) throws UnableToCheckUpdatesError;
}
