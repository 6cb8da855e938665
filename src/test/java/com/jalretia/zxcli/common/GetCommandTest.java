/*
 * Builds a property listing reply by hand, with one property whose current value is longer than a
 * line, and checks that the verbose formatter wraps that value without losing any of its
 * characters.
 */
package com.jalretia.zxcli.common;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class GetCommandTest
{
  @Test
  void aVerboseValueLongerThanALineKeepsAllItsCharacters() throws Exception
  {
    // The anonymous subclass supplies only the module name, which matches the prefix of the
    // property key used in the response below.
    GetCommand command = new GetCommand(null)
    {
      @Override
      public String getModuleName()
      {
        return "ZxBackup";
      }
    };
    String value = "/opt/zimbra/backup/ng/accounts/0123456789abcdef0123456789abcdef/items/snapshot";
    JSONObject response = new JSONObject()
      .put("properties", new JSONObject().put("ZxBackup_DestPath", value))
      .put("defaults", new JSONObject().put("ZxBackup_DestPath", "/opt/zimbra/backup"))
      .put("default_descriptions", new JSONObject())
      .put("allowed_values", new JSONObject())
      .put("descriptions", new JSONObject().put("ZxBackup_DestPath", "Backup path"))
      .put("relatedProperties", new JSONObject().put("ZxBackup_DestPath", new JSONArray()));

    // The formatter takes the whole reply, so the response object sits under "response" next to ok
    // set to true.
    String text = command.formatVerboseProperties(new JSONObject().put("ok", true).put("response", response));

    // Width 80, label of 15 characters: the value is split into lines of 65, continued after 15 spaces.
    assertTrue(text.replace("\n               ", "").contains("Current Value: " + value + "\n"), text);
  }
}
