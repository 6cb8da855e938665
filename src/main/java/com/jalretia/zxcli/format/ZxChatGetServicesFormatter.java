/*
 * Removes internal entries from the response's "services" object in place before base rendering.
 * An empty response yields a fixed sentence in both output modes. On any exception, such as
 * missing "response" or "services", obj is rendered by the base formatter as it stands, which may
 * be partly pruned.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ZxChatGetServicesFormatter implements ZxFormatter {
  private static final ArrayList<String> hiddenServices =
      new ArrayList<String>() {{
        add("current-chat-services");
        add("team-.*");
      }};

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput) {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput, final int indent) {

    try {
      if (obj.getJSONObject("response").length() <= 0) {
        return "There are no currently queued or running operations";
      }

      final JSONObject serviceObject = obj.getJSONObject("response").getJSONObject("services");

      // The patterns are joined with "|" into one alternation, and find() matches anywhere in the
      // name. For example, "team-sales", "myteam-x" and "current-chat-services-old" are all
      // removed.
      final Pattern pattern = Pattern.compile(String.join("|", hiddenServices));
      for (final String name :
          serviceObject.getNames()) {
        if (pattern.matcher(name).find()) {
          serviceObject.remove(name);
        }
      }

      return new ZxResponseFormatter().format(obj, jsonOutput);
    } catch (final Exception e) {
      // error: let another object process the error
      return new ZxResponseFormatter().format(obj, jsonOutput);
    }
  }
}
