/*
 * Turns a JSON object of configuration sections into either indented JSON or colored, wrapped
 * terminal text. print splits the query into type, id and key parts, copies the matching parts of
 * mConfigs into a new object, then renders that object; printSummary renders only object names.
 * Objects are named by the first identifying key they hold, from sID_KEYS, and the same list
 * decides which ids a query can match. The attributes file is loaded lazily and only when verbose
 * text output needs a description.
 */
package com.jalretia.lib;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.utils.CliDateFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Formats a backed-up server configuration (one section a kind of object: a list of objects, or a
 * single object such as globalConfig) for the CLI. With no query it gives a summary, one line a
 * section with the names of its objects; a query "type[/id][/key]" ("/" for everything) selects
 * sections, objects and attributes. In verbose mode each attribute is followed by its description
 * from the attributes file, when that file can be read.
 */
public class ZimbraConfigsFormatter
{
  /**
   * ANSI escape sequences: reset, bold blue for section names, green for object ids and yellow for
   * attribute keys.
   */
  private static final String   sRESET      = "\033[0m";
  private static final String   sTYPE_COLOR = "\033[1;34m";
  private static final String   sID_COLOR   = "\033[32m";
  private static final String   sKEY_COLOR  = "\033[33m";
  /**
   * The order matters: getId and selectKey take the first key present, so an object with both cn
   * and zimbraId is named by cn, while matchesId accepts any of them.
   */
  private static final String[] sID_KEYS    = {"zimbraDomainName", "cn", "mail", "uid", "name", "zimbraId", "id"};

  private final JSONObject mConfigs;
  private final String     mAttrsPath;
  private final String     mQuery;
  private final int        mWidth;
  private final boolean    mColors;
  private final boolean    mVerbose;
  private final Long       mDate;
  private final boolean    mJsonOutput;
  private ZimbraAttrs      mZimbraAttrs;

  public ZimbraConfigsFormatter(
    JSONObject configs,
    String attrsPath,
    String query,
    int width,
    Boolean colors,
    Boolean verbose,
    Long date,
    boolean jsonOutput
  )
  {
    mConfigs = configs;
    mAttrsPath = attrsPath;
    mQuery = query;
    mWidth = width;
    // A null Boolean counts as off.
    mColors = colors != null && colors;
    mVerbose = verbose != null && verbose;
    mDate = date;
    mJsonOutput = jsonOutput;
  }

  public String print() throws JSONException
  {
    if (mQuery == null || mQuery.trim().isEmpty())
    {
      return printSummary();
    }

    List<String> parts = new ArrayList<String>();
    // Empty parts are dropped, so "/" selects everything and "accounts//x" is read as type
    // accounts, id x.
    for (String part : mQuery.split("/"))
    {
      if (!part.isEmpty())
      {
        parts.add(part);
      }
    }
    String type = parts.size() > 0 ? parts.get(0) : null;

    JSONObject selected = new JSONObject();
    for (String section : mConfigs.keySet())
    {
      // A type that names no section leaves selected empty.
      if (type != null && !type.equals(section))
      {
        continue;
      }
      Object value = mConfigs.get(section);
      if (value instanceof JSONArray)
      {
        String id = parts.size() > 1 ? parts.get(1) : null;
        String key = parts.size() > 2 ? parts.get(2) : null;
        JSONArray objects = (JSONArray) value;
        JSONArray matching = new JSONArray();
        for (int i = 0; i < objects.length(); i++)
        {
          // Entries that are not objects are skipped.
          JSONObject object = objects.optJSONObject(i);
          if (object != null && (id == null || matchesId(object, id)))
          {
            // For example, the query "accounts/joe/zimbraMailQuota" keeps the accounts where any
            // id key equals joe and reduces each one to its id key and zimbraMailQuota.
            matching.put(selectKey(object, key));
          }
        }
        selected.put(section, matching);
      }
      else if (value instanceof JSONObject)
      {
        // a single object has no id: the second part of the query names the attribute
        selected.put(section, selectKey((JSONObject) value, parts.size() > 1 ? parts.get(1) : null));
      }
      else
      {
        // A section that is neither a list nor an object is copied unchanged; any id or key in the
        // query is ignored for it.
        selected.put(section, value);
      }
    }

    if (mJsonOutput)
    {
      // Unlike the summary, this JSON carries no backup date.
      return selected.toString(2);
    }

    StringBuilder sb = new StringBuilder();
    appendDate(sb);
    for (String section : selected.keySet())
    {
      sb.append(color(sTYPE_COLOR, section)).append('\n');
      Object value = selected.get(section);
      if (value instanceof JSONArray)
      {
        JSONArray objects = (JSONArray) value;
        for (int i = 0; i < objects.length(); i++)
        {
          // matching holds only objects, because non-objects were skipped when it was built.
          JSONObject object = objects.getJSONObject(i);
          sb.append("    ").append(color(sID_COLOR, getId(object))).append('\n');
          appendAttributes(sb, object, "        ");
        }
      }
      else if (value instanceof JSONObject)
      {
        appendAttributes(sb, (JSONObject) value, "    ");
      }
      else
      {
        sb.append("    ").append(String.valueOf(value)).append('\n');
      }
    }
    return sb.toString();
  }

  private String printSummary() throws JSONException
  {
    JSONObject summary = new JSONObject();
    for (String section : mConfigs.keySet())
    {
      Object value = mConfigs.get(section);
      JSONArray names = new JSONArray();
      if (value instanceof JSONArray)
      {
        JSONArray objects = (JSONArray) value;
        for (int i = 0; i < objects.length(); i++)
        {
          JSONObject object = objects.optJSONObject(i);
          if (object != null)
          {
            names.put(getId(object));
          }
        }
      }
      summary.put(section, names);
    }

    if (mJsonOutput)
    {
      if (mDate != null)
      {
        summary.put("date", mDate);
      }
      return summary.toString(2);
    }

    StringBuilder sb = new StringBuilder();
    appendDate(sb);
    for (String section : summary.keySet())
    {
      JSONArray names = summary.getJSONArray(section);
      sb.append(color(sTYPE_COLOR, section));
      // Sections that are single objects print only their name, since their names list is left
      // empty.
      if (mConfigs.get(section) instanceof JSONArray)
      {
        sb.append(" (").append(names.length()).append(")");
        if (names.length() > 0)
        {
          // The first line already holds the section name, counted as its length plus 8 for the
          // count and separators (for example "servers (3): "). Double quotes are removed from the
          // joined names.
          sb.append(": ").append(wrap(names.join(", ").replace("\"", ""), "    ", section.length() + 8));
        }
      }
      sb.append('\n');
    }
    return sb.toString();
  }

  private void appendDate(StringBuilder sb)
  {
    if (mDate != null)
    {
      sb.append("Backup date: ").append(new CliDateFormat().format(mDate)).append("\n\n");
    }
  }

  private void appendAttributes(StringBuilder sb, JSONObject object, String indent)
  {
    for (String key : object.keySet())
    {
      Object value = object.get(key);
      // Array values print as one comma-separated line without double quotes; other values go
      // through String.valueOf.
      String text = value instanceof JSONArray ? ((JSONArray) value).join(", ").replace("\"", "") : String.valueOf(value);
      // The first line already holds the indent, the key and ": ", so an indent of 8 with key cn
      // gives 12.
      sb.append(indent).append(color(sKEY_COLOR, key)).append(": ")
        .append(wrap(text, indent + "    ", indent.length() + key.length() + 2)).append('\n');
      if (mVerbose)
      {
        ZimbraAttrs attrs = getZimbraAttrs();
        if (attrs != null && attrs.hasAttribute(key))
        {
          ZimbraAttrs.ZimbraAttribute attribute = attrs.getAttribute(key);
          String description = attribute.getDesc();
          // A non-empty type is put in front, giving for example "(string) description".
          if (!attribute.getType().isEmpty())
          {
            description = "(" + attribute.getType() + ") " + description;
          }
          sb.append(indent).append("    ").append(wrap(description, indent + "    ", indent.length() + 4)).append('\n');
        }
      }
    }
  }

  private JSONObject selectKey(JSONObject object, String key)
  {
    if (key == null)
    {
      // With no key the object is returned whole, not copied.
      return object;
    }
    JSONObject selected = new JSONObject();
    // Only the first id key present is kept, so the reduced object can still be named; if the
    // object lacks key, only that id remains.
    for (String idKey : sID_KEYS)
    {
      if (object.has(idKey))
      {
        selected.put(idKey, object.get(idKey));
        break;
      }
    }
    if (object.has(key))
    {
      selected.put(key, object.get(key));
    }
    return selected;
  }

  private static boolean matchesId(JSONObject object, String id)
  {
    for (String idKey : sID_KEYS)
    {
      if (id.equals(object.optString(idKey, null)))
      {
        return true;
      }
    }
    return false;
  }

  private static String getId(JSONObject object)
  {
    for (String idKey : sID_KEYS)
    {
      String value = object.optString(idKey, null);
      if (value != null)
      {
        return value;
      }
    }
    // An object with none of the id keys is named by an empty string.
    return "";
  }

  /**
   * The attributes file is read once, at the first description asked for; when it can't be read
   * the descriptions are left out.
   */
  private ZimbraAttrs getZimbraAttrs()
  {
    // mZimbraAttrs stays null after a failed load, so the load is tried again at each later
    // attribute. With no path, no descriptions are shown.
    if (mZimbraAttrs == null && mAttrsPath != null)
    {
      try
      {
        mZimbraAttrs = new ZimbraAttrs(mAttrsPath);
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return mZimbraAttrs;
  }

  private String color(String color, String text)
  {
    return mColors ? color + text + sRESET : text;
  }

  /**
   * Breaks text into lines that fit the terminal width; used is what the first line already holds.
   * A width of 0 or less leaves the text on one line.
   */
  private String wrap(String text, String indent, int used)
  {
    // Short text, or no width set, is returned untouched.
    if (mWidth <= 0 || text.length() + used <= mWidth)
    {
      return text;
    }
    StringBuilder sb = new StringBuilder();
    int lineLength = used;
    for (String word : text.split(" "))
    {
      // A line break happens only after at least one word is on the current line, so a word longer
      // than the width is never split but stands on a line of its own. Example: width 20, used 10
      // and the text "alpha beta gamma delta" give "alpha beta", ending at column 20, then a new
      // indented line "gamma delta".
      if (lineLength > used && lineLength + word.length() + 1 > mWidth)
      {
        sb.append('\n').append(indent);
        lineLength = indent.length();
        // After a break, used becomes the indent width, so the same first-word rule holds for the
        // new line.
        used = lineLength;
      }
      else if (sb.length() > 0)
      {
        sb.append(' ');
        lineLength++;
      }
      sb.append(word);
      lineLength += word.length();
    }
    return sb.toString();
  }
}
