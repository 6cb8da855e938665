/*
 * Stand-in for the host mail server's ZAL layer: Entry, the base of every directory object
 * (account, domain, COS, server, group ...). Its attributes are kept in memory as a multi-valued
 * string map, read and changed through the calls the project makes.
 */
package org.openzal.zal;

import com.zimbra.common.util.DateUtil;
import org.openzal.zal.provisioning.TargetType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class Entry
{
  private final Map<String, List<String>> mAttrs = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

  protected Entry(Map<String, ?> attrs)
  {
    if (attrs != null)
    {
      modify(attrs);
    }
  }

  public String getId()
  {
    return getAttr(ProvisioningImp.A_zimbraId, false);
  }

  public abstract String getName();

  public abstract TargetType getEntryType();

  /*
   * The entry whose values apply where this one sets none (an account's COS); null for none.
   */
  protected Entry getDefaults()
  {
    return null;
  }

  public synchronized String getAttr(String name, boolean applyDefaults)
  {
    List<String> values = mAttrs.get(name);
    if (values != null && !values.isEmpty())
    {
      return values.get(0);
    }
    Entry defaults = applyDefaults ? getDefaults() : null;
    return defaults == null ? null : defaults.getAttr(name, true);
  }

  public String getAttr(String name)
  {
    return getAttr(name, true);
  }

  public String getAttr(String name, String defaultValue)
  {
    String value = getAttr(name, true);
    return value == null ? defaultValue : value;
  }

  public synchronized Collection<String> getMultiAttr(String name)
  {
    List<String> values = mAttrs.get(name);
    if (values == null || values.isEmpty())
    {
      Entry defaults = getDefaults();
      return defaults == null ? new ArrayList<String>() : defaults.getMultiAttr(name);
    }
    return new ArrayList<String>(values);
  }

  public Set<String> getMultiAttrSet(String name)
  {
    return new LinkedHashSet<String>(getMultiAttr(name));
  }

  public boolean getBooleanAttr(String name, boolean defaultValue)
  {
    String value = getAttr(name, true);
    return value == null ? defaultValue : "TRUE".equalsIgnoreCase(value);
  }

  public int getIntAttr(String name, int defaultValue)
  {
    String value = getAttr(name, true);
    try
    {
      return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }

  public long getLongAttr(String name, long defaultValue)
  {
    String value = getAttr(name, true);
    try
    {
      return value == null ? defaultValue : Long.parseLong(value.trim());
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }

  /*
   * A duration written as a number with an optional unit (d, h, m, s, ms), in milliseconds.
   */
  public long getTimeInterval(String name, long defaultValue)
  {
    return DateUtil.getTimeInterval(getAttr(name, true), defaultValue);
  }

  /*
   * Single values as String, several as String[]; with applyDefaults the values of getDefaults()
   * fill what this entry does not set.
   */
  public synchronized Map<String, Object> getAttrs(boolean applyDefaults)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    Entry defaults = applyDefaults ? getDefaults() : null;
    if (defaults != null)
    {
      attrs.putAll(defaults.getAttrs(true));
      attrs.remove(ProvisioningImp.A_zimbraId);
      attrs.remove(ProvisioningImp.A_cn);
      attrs.remove(ProvisioningImp.A_objectClass);
    }
    for (Map.Entry<String, List<String>> attr : mAttrs.entrySet())
    {
      List<String> values = attr.getValue();
      attrs.put(attr.getKey(), values.size() == 1 ? values.get(0) : values.toArray(new String[0]));
    }
    return attrs;
  }

  /*
   * Sets each attribute to the given value(s): a String, an array or a collection, other objects
   * by their text. null, "" or no values remove the attribute. A name starting with '+' adds the
   * values, with '-' removes them.
   */
  public synchronized void modify(Map<String, ?> attrs)
  {
    for (Map.Entry<String, ?> attr : attrs.entrySet())
    {
      String name = attr.getKey();
      List<String> values = toValues(attr.getValue());
      if (name.startsWith("+"))
      {
        List<String> current = mAttrs.computeIfAbsent(name.substring(1), key -> new ArrayList<String>());
        for (String value : values)
        {
          if (!current.contains(value))
          {
            current.add(value);
          }
        }
      }
      else if (name.startsWith("-"))
      {
        List<String> current = mAttrs.get(name.substring(1));
        if (current != null)
        {
          current.removeAll(values);
          if (current.isEmpty())
          {
            mAttrs.remove(name.substring(1));
          }
        }
      }
      else if (values.isEmpty())
      {
        mAttrs.remove(name);
      }
      else
      {
        mAttrs.put(name, values);
      }
    }
  }

  public void modify(Map<String, ?> attrs, boolean checkImmutable)
  {
    modify(attrs);
  }

  public void addMultiAttrValue(String name, String value)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put("+" + name, value);
    modify(attrs);
  }

  public void removeMultiAttrValue(String name, String value)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put("-" + name, value);
    modify(attrs);
  }

  protected void setAttr(String name, Object value)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put(name, value);
    modify(attrs);
  }

  private static List<String> toValues(Object value)
  {
    List<String> values = new ArrayList<String>();
    if (value instanceof Object[])
    {
      for (Object item : (Object[]) value)
      {
        addValue(values, item);
      }
    }
    else if (value instanceof Collection)
    {
      for (Object item : (Collection<?>) value)
      {
        addValue(values, item);
      }
    }
    else
    {
      addValue(values, value);
    }
    return values;
  }

  private static void addValue(List<String> values, Object value)
  {
    if (value == null)
    {
      return;
    }
    String text = value instanceof Boolean ? ((Boolean) value ? "TRUE" : "FALSE") : value.toString();
    if (!text.isEmpty())
    {
      values.add(text);
    }
  }

  @Override
  public String toString()
  {
    return getEntryType().getName() + ":" + getName();
  }
}
