/*
 * Turns a filter store into a JSON listing for the administration API. Each filter, in the order
 * the store returns them, becomes one object with its zero-based position, mode name, versions as
 * strings, rule text and blocking flag.
 */
package com.jalretia.modules.mobile.easfilter;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.mobile.easfilter.stores.FilterStore;

import java.io.IOException;
import java.util.List;

/**
 * Lists the filters of a store, in evaluation order, under "filters" of a PAPI response.
 */
public class FilterStorePrinter
{
  private final FilterStore mFilterStore;

  public FilterStorePrinter(FilterStore filterStore)
  {
    mFilterStore = filterStore;
  }

  public JSONObject getJSONOutput() throws IOException
  {
    JSONArray output = new JSONArray();
    List<Filter> filters = mFilterStore.getAllFilters();
    for (int position = 0; position < filters.size(); position++)
    {
      Filter filter = filters.get(position);
      JSONArray versions = new JSONArray();
      for (EasVersion version : filter.getVersions())
      {
        versions.put(version.toString());
      }
      output.put(new JSONObject()
        .put("position", position)
        .put("mode", filter.getFilterMode().getName())
        .put("easversions", versions)
        .put("rule", filter.getFilterRule().toString())
        .put("blocking", filter.isBlocking()));
    }
    return new JSONObject().put("filters", output);
  }
}
