/*
 * Checks JSONObject parsing, its typed getters and printing, and how getJSONArray reads request
 * parameters that arrive as array text, as a single value or not at all.
 */
package com.jalretia.lib.json;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSONObjectTest
{
  @Test
  void parsesPrintsAndSharesNestedValues() throws JSONException
  {
    JSONObject object = new JSONObject("{\"name\":\"a\",\"size\":42,\"tags\":[\"x\",{\"k\":true}],\"none\":null}");

    assertEquals("a", object.getString("name"));
    assertEquals(42L, object.getLong("size"));
    assertTrue(object.getJSONArray("tags").getJSONObject(1).getBoolean("k"));
    assertTrue(object.containsKey("none") && object.isNull("none"));

    // getJSONArray returns the object's own array, so this put shows up in toString and comes back
    // after reparsing as the third element.
    object.getJSONArray("tags").put("y");
    JSONObject reparsed = JSONObject.fromString(object.toString());
    assertEquals(3, reparsed.getJSONArray("tags").length());
    assertEquals("y", reparsed.getJSONArray("tags").getString(2));
  }

  @Test
  void requestParametersAreReadAsArraysInEachFormTheyArrive() throws JSONException
  {
    // accounts holds a JSON array written as text, and server holds a single string.
    JSONObject request = new JSONObject().put("accounts", "[\"a@example.com\",\"b@example.com\"]").put("server", "localhost");

    assertEquals(2, request.getJSONArray("accounts").length());
    assertEquals("b@example.com", request.getJSONArray("accounts").getString(1));
    // A plain string reads as a one-element array, and a missing key reads as an empty array.
    assertEquals("localhost", request.getJSONArray("server").getString(0));
    assertEquals(0, request.getJSONArray("targetServers").length());
  }
}
