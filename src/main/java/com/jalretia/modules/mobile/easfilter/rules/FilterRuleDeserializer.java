/*
 * Turns one rule's JSON text back into a FilterRule. Class names under the
 * com.jalretia.mobile.easfilter prefix are first rewritten into this package so they resolve to
 * the current classes.
 */
package com.jalretia.modules.mobile.easfilter.rules;

import com.fasterxml.jackson.databind.ObjectReader;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.KindObjectMapper;

import java.io.IOException;

public class FilterRuleDeserializer
{
  private final String                    mFilterJsonString;
  /**
   * One reader, bound to FilterRule, is shared by all instances, so the "class" property selects
   * the concrete type to build.
   */
  private final static ObjectReader       sJsonReader = new KindObjectMapper().reader(FilterRule.class);

  public FilterRuleDeserializer(String filterJsonString) {
    mFilterJsonString = filterJsonString;
  }

  public FilterRule fromJSONString() throws JSONException
  {
    try {

      String converted = convertLegacyClasses(mFilterJsonString);

      return sJsonReader.readValue(converted);
    } catch(IOException e) {
      // Parse and mapping failures surface as IllegalArgumentException, not as the declared
      // JSONException.
      throw new IllegalArgumentException("Corrupted rule json string: " + e.getMessage());
    }
  }

  private String convertLegacyClasses(String jsonFilter) {
    // The longer prefix is replaced first, so a name under the old ".rules." package is not given
    // a second ".rules.". For example, "com.jalretia.mobile.easfilter.FilterRuleRegex" becomes
    // "com.jalretia.modules.mobile.easfilter.rules.FilterRuleRegex".
    if (!jsonFilter.contains("com.jalretia.modules.mobile.easfilter.rules")) {
      return jsonFilter.replace("com.jalretia.mobile.easfilter.rules.", "com.jalretia.modules.mobile.easfilter.rules.").replace("com.jalretia.mobile.easfilter.", "com.jalretia.modules.mobile.easfilter.rules.");
    } else {
      return jsonFilter;
    }
  }
}
