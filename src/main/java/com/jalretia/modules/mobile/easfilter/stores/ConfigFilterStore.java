/*
 * Keeps a user's filters as one JSON array string under a single config key, and supplies the load
 * and save steps that PersistentFilterStore builds its list operations on. Loading yields an empty
 * list when the key is missing or anything fails to parse. Saving overwrites the whole array.
 */
package com.jalretia.modules.mobile.easfilter.stores;

import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.easfilter.Filter;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ConfigFilterStore extends PersistentFilterStore
{
   private static final String CONFIG_FILTER_KEY = "filterString";

   @Override
   protected List<Filter> loadFilters() throws IOException
   {
      String filterString = ZEConfig.get(CONFIG_FILTER_KEY, null);

      if (filterString == null)
      {
         return Collections.emptyList();
      }

      // A mutable list, because PersistentFilterStore removes and inserts in place on what
      // loadFilters returns.
      List<Filter> filterList = new LinkedList<>();
      try
      {
         final JSONArray array = JSONArray.fromString(filterString);

         for (int i = 0, size = array.length(); i < size; i++)
         {
            final String serializedFilter = array.get(i).toString();
            filterList.add(Filter.fromJSON(serializedFilter));
         }
      }
      catch (Exception ignored)
      {
         // Any failure, even one malformed element, discards every filter and returns an empty
         // list rather than a partial one.
         ZELog.mobile.warn("Cannot deserialize EAS filters, exception ignored: " + ZEUtils.exceptionToString(ignored));
         return Collections.emptyList();
      }

      return filterList;
   }

   @Override
   protected void saveNewFilters(List<Filter> filterList) throws IOException
   {
      JSONArray filterJSON = new JSONArray();
      for (Filter filter : filterList)
      {
         filterJSON.add(filter.toJSON());
      }
      ZEConfig.set(CONFIG_FILTER_KEY, filterJSON.toString());
   }
}
