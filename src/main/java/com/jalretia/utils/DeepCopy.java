/*
 * Copies Container contents into new Containers, turning plain Java values into the Container's
 * own types. put picks a setter by the value's runtime type. It recurses through cloneContainer
 * and cloneContainerList for nested maps, Containers, lists, arrays and sets, so nested Containers
 * come out as new ContainerImpl copies.
 */
package com.jalretia.utils;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerList;
import com.jalretia.lib.ContainerListBoolean;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.ContainerListLong;
import com.jalretia.lib.ContainerListString;
import com.jalretia.lib.EmptyContainerList;
import com.jalretia.lib.SynchronizedContainer;
import com.jalretia.lib.ZEUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class DeepCopy
{
  /**
   * Each entry goes through put, so an unsupported value type aborts the copy with a
   * RuntimeException after earlier entries were already written to the target.
   */
  private static void cloneContainer(
    Container from,
    Container to)
  {
    Iterator<Map.Entry<String, Object>> it = from.iterator();
    while( it.hasNext() )
    {
      Map.Entry<String, Object> entry = it.next();

      final String attrName = entry.getKey();
      final Object attrValue = entry.getValue();
      put(to, attrName, attrValue);
    }
  }

  public static Container cloneContainer(
    Container from)
  {
    Container to = new ContainerImpl();
    cloneContainer(from, to);
    return to;
  }

  /**
   * The top level is a SynchronizedContainer, but nested Containers are still plain ContainerImpl
   * copies made by put.
   */
  public static SynchronizedContainer cloneContainerToSynchronized(
    Container from)
  {
    SynchronizedContainer to = new SynchronizedContainer();
    cloneContainer(from, to);
    return to;
  }

  /**
   * The element type is taken from the first element only and the rest are cast to it, so a mixed
   * list fails with a ClassCastException. A null or unhandled first element raises the unsupported
   * list type error, and an empty list becomes an EmptyContainerList.
   */
  public static ContainerList cloneContainerList(
    List from)
  {
    if( from.isEmpty() )
    {
      return new EmptyContainerList();
    }

    Object firstElement = from.get(0);
    if( firstElement instanceof String )
    {
      ListIterator it = from.listIterator();
      List<String> list = new ArrayList<>();
      while( it.hasNext() )
      {
        list.add((String)it.next());
      }
      return new ContainerListString(list);
    }
    else if( firstElement instanceof Boolean )
    {
      ListIterator it = from.listIterator();
      List<Boolean> list = new ArrayList<>();
      while( it.hasNext() )
      {
        list.add((Boolean)it.next());
      }
      return new ContainerListBoolean(list);
    }
    else if( firstElement instanceof Integer )
    {
      // Integers are widened to Long, so an Integer list comes back as a ContainerListLong.
      ListIterator it = from.listIterator();
      List<Long> list = new ArrayList<>();
      while( it.hasNext() )
      {
        Integer i = (Integer)it.next();
        list.add(i.longValue());
      }
      return new ContainerListLong(list);
    }
    else if( firstElement instanceof Long )
    {
      ListIterator it = from.listIterator();
      List<Long> list = new ArrayList<>();
      while( it.hasNext() )
      {
        list.add((Long)it.next());
      }
      return new ContainerListLong(list);
    }
    else if( firstElement instanceof Container)
    {
      ListIterator it = from.listIterator();
      List<Container> list = new ArrayList<>();
      while( it.hasNext() )
      {
        list.add(cloneContainer((Container)it.next()));
      }
      return new ContainerListContainer(list);
    }

    throw new RuntimeException("unsupported list type");
  }

  public static void put(
    final Container container,
    final String attrName,
    final Object attrValue)
  {
    // A null value writes nothing. A type that matches no branch throws, naming the attribute, the
    // value and its class.
    if( attrValue instanceof String )
    {
      String attrValueC = (String)attrValue;
      container.putString(attrName, attrValueC);
    }
    else if( attrValue instanceof Boolean )
    {
      Boolean attrValueC = (Boolean)attrValue;
      container.putBoolean(attrName, attrValueC);
    }
    else if( attrValue instanceof Integer )
    {
      Integer attrValueC = (Integer)attrValue;
      container.putLong(attrName, attrValueC.intValue());
    }
    else if( attrValue instanceof Long )
    {
      Long attrValueC = (Long)attrValue;
      container.putLong(attrName, attrValueC);
    }
    else if( attrValue instanceof Map<?, ?> )
    {
      // A map is first turned into a Container by ZEUtils and then copied, so its values pass
      // through the same type rules.
      Map<String, Object> map = (Map<String, Object>)attrValue;
      container.putContainer(attrName, cloneContainer(ZEUtils.buildContainer(map)));
    }
    else if( attrValue instanceof Container)
    {
      container.putContainer(attrName, cloneContainer((Container)attrValue));
    }
    else if( attrValue instanceof List<?> )
    {
      container.putList(attrName, cloneContainerList((List)attrValue));
    }
    else if( attrValue instanceof String[] )
    {
      container.putList(attrName, cloneContainerList(Arrays.asList((String[])attrValue)));
    }
    else if( attrValue instanceof Set<?> )
    {
      // Element order follows the set's iterator, and the element type is again judged by the
      // first element.
      container.putList(attrName, cloneContainerList(Arrays.asList(((Set<Object>)attrValue).toArray())));
    }
    else if( attrValue instanceof Date )
    {
      // Dates are stored as their millisecond epoch value, so the copy no longer holds a Date.
      Date date = (Date)attrValue;
      container.putLong(attrName, date.getTime());
    }
    else if( attrValue != null )
    {
      throw new RuntimeException("Cannot handle " + attrName + " in metadata attrs: " + attrValue.toString() + " - " + attrValue.getClass().toString());
    }
  }
}
