/*
 * For successful replies in text mode, prints each entry of "mainArray" as a block of labelled
 * lines headed by a count; other replies go to ZxResponseFormatter. Lists longer than MAX_ENTRES
 * first ask on standard input whether to show everything. A JSON or I/O error makes the result the
 * exception's text instead of a listing.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ZxDoItemSearchFormatter implements ZxFormatter {
  /**
   * The prompt appears only when the count is above this value: 100 items list directly, 101 items
   * ask first.
   */
  private static final int MAX_ENTRES = 100;

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput) {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput, final int indent) {
    // Only successful responses with text output get this custom text layout. Others go to the base formatter.
    if (obj.optBoolean("ok") && !jsonOutput) {
      return myFormat(obj);
    } else {
      return new ZxResponseFormatter().format(obj, jsonOutput);
    }
  }

  private String myFormat(final JSONObject obj) {
    String ret = "";
    try {
      final JSONArray mainArray = obj.getJSONArray("mainArray");

      final int size = mainArray.size();
      ret += "Items found: " + size + "\n\n";

      if (size > MAX_ENTRES) {
        // The reader is never closed, so System.in stays open for later reads.
        final BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("Display all " + size + " results? [yes/NO] ");
        final String userInput = br.readLine();
        // End of input counts as a refusal, and the empty string returned drops even the "Items
        // found" header.
        if (userInput == null) {
          return "";
        }
        // Only "yes" or "y", in any letter case, accepts; an empty line declines.
        if (!userInput.equalsIgnoreCase("yes") && !userInput.equalsIgnoreCase("y")) {
          return "";
        }
      }

      for (int i = 0; i < size; i++) {
        final JSONObject itemObject = mainArray.getJSONObject(i);

        ret += "Item ID   : " + itemObject.getString("itemId") + "\n";

        final String name = itemObject.getString("itemOwner");
        final String id = itemObject.getString("itemOwnerId");
        // The owner id is shown in brackets only when it differs from the owner name.
        if (!name.equals(id)) {
          ret += "Item Owner: " + name + " [id = " + id + "]\n";
        } else {
          ret += "Item Owner: " + name + "\n";
        }

        final String itemName = itemObject.getString("itemName");
        if (itemName != null) {
          ret += "Item Name:  " + itemObject.getString("itemName") + "\n";
        }

        // "deleted" must hold a boolean, or getBoolean throws and the whole listing becomes the
        // exception text.
        ret += "Item State: " + (itemObject.getBoolean("deleted") ? "deleted" : "not deleted") + "\n";
        ret += "Item Type : " + itemObject.getString("itemType") + "\n";
        ret += "Item Date : " + itemObject.getString("itemDate") + "\n";
        ret += "Item File : " + itemObject.getString("itemFile") + "\n";

        final String metadata = itemObject.getString("metadata");
        // A literal "null" string counts as no metadata. Each item ends with a blank line either
        // way, because the metadata line carries two newlines and the fallback adds one.
        if (metadata != null && !metadata.equals("null")) {
          ret += "Metadata:   " + metadata + "\n\n";
        } else {
          ret += "\n";
        }
      }

      return ret;
    } catch (final JSONException e) {
      return e.toString();
    } catch (final IOException e) {
      return e.toString();
    }
  }
}
