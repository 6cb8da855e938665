/*
 * Stand-in for the host mail server's ZAL layer: MetadataList, a list inside a Metadata map.
 */
package org.openzal.zal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MetadataList
{
  private final List<Object> mList;

  public MetadataList()
  {
    mList = new ArrayList<Object>();
  }

  MetadataList(List<Object> list)
  {
    mList = new ArrayList<Object>(list);
  }

  List<Object> asList()
  {
    return mList;
  }

  public int size()
  {
    return mList.size();
  }

  public MetadataList add(Metadata map)
  {
    mList.add(map.asMap());
    return this;
  }

  @SuppressWarnings("unchecked")
  public Metadata getMap(int index)
  {
    Object value = mList.get(index);
    return value instanceof Map ? new Metadata((Map<String, ?>) value) : null;
  }
}
