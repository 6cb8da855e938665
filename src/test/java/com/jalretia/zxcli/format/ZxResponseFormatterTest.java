/*
 * Checks that formatting a reply whose response is a JSON array, not an object, gives text that
 * holds the domain of each of its two rows.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ZxResponseFormatterTest
{
  @Test
  void aResponseThatIsAListPrintsEachOfItsRows() throws Exception
  {
    String text = new ZxResponseFormatter().format(
      new JSONObject("{\"ok\":true,\"response\":[{\"domain\":\"example.com\"},{\"domain\":\"example.org\"}]}"), false);

    assertTrue(text.contains("example.com") && text.contains("example.org"), text);
  }
}
