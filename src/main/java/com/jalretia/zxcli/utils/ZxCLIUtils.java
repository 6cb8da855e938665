package com.jalretia.zxcli.utils;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Makes replies readable before they are printed: under the given keys, at any depth, epoch
 * milliseconds become dates and byte counts become sizes. JSON output is left as it came.
 */
public class ZxCLIUtils {

   public static void resolveDates(JSONObject obj, String[] keys, boolean jsonOutput) {
      if (!jsonOutput) {
         final CliDateFormat format = new CliDateFormat();
         resolve(obj, Arrays.asList(keys), value -> format.format(value));
      }
   }

   public static void resolveBytes(JSONObject obj, String[] keys, boolean jsonOutput) {
      if (!jsonOutput) {
         resolve(obj, Arrays.asList(keys), TextUtils::bytesAsDisplayString);
      }
   }

   private interface Converter {
      String convert(long value);
   }

   /**
    * Values that are not numbers, such as "never", are kept.
    */
   private static void resolve(Object node, List<String> keys, Converter converter) {
      if (node instanceof JSONObject) {
         final JSONObject object = (JSONObject) node;
         for (final Map.Entry<String, Object> entry : object.entrySet()) {
            final Object value = entry.getValue();
            if (keys.contains(entry.getKey()) && !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
               try {
                  object.put(entry.getKey(), converter.convert(Long.parseLong(String.valueOf(value))));
               } catch (NumberFormatException ignored) {
               }
            } else {
               resolve(value, keys, converter);
            }
         }
      } else if (node instanceof JSONArray) {
         for (final Object element : (JSONArray) node) {
            resolve(element, keys, converter);
         }
      }
   }
}
