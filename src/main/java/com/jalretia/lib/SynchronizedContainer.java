package com.jalretia.lib;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is SYNCRHONIZED, only if synchronized do not cause other problems, use this instead
 */
public class SynchronizedContainer extends ContainerImpl
{

  public SynchronizedContainer()
  {
    super(Collections.synchronizedMap(new HashMap<>()));
  }

  /**
   * Returns a copy so callers can iterate without holding the synchronized map's lock.
   */
  public Set<String> keySet()
  {
    synchronized (mContainerMap)
    {
      return new HashSet<>(super.keySet());
    }
  }

  public Iterator<Map.Entry<String, Object>> iterator()
  {
    // Iterates a snapshot. Later changes are not seen, and removal through the iterator leaves the
    // container unchanged.
    synchronized (mContainerMap)
    {
      return new HashMap<String, Object>(mContainerMap).entrySet().iterator();
    }
  }

}
