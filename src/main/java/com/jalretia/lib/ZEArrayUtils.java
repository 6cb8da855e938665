/*
 * Static helpers that insert into or remove from arrays by returning a new array, plus linear and
 * binary searches. The input array is never written to. Null, empty, out-of-range or not-found
 * cases of the generic removals return the input itself, so callers should use the returned array.
 * Generic results are created by reflection, because generic arrays cannot be allocated directly.
 */
package com.jalretia.lib;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZEArrayUtils {
  public interface Selector<T> {
    public boolean select(T itm);
  }


  /**
   * Keeps elements for which select is false, in order; for [a, b, c] with a selector matching b,
   * the result is [a, c]. The new array's component type is the runtime class of array[0].
   */
  public static <T> T[] removeFromArray(final T[] array, final Selector<T> selector) {
    if (array == null || array.length == 0) {
      return array;
    }
    final List<T> retList = new ArrayList<T>();
    for (final T element : array) {
      if (!selector.select(element)) {
        retList.add(element);
      }
    }
    final T[] ret = (T[])Array.newInstance(array[0].getClass(), retList.size());
    return retList.toArray(ret);
  }

  /**
   * A position outside 0..length-1 returns the input unchanged. Removing position 1 from [a, b, c]
   * copies one element before it and length-position-1 = 1 after it, giving [a, c].
   */
  public static <T> T[] removeFromArray(final T[] array, final int position) {
    if (array == null || position < 0 || position >= array.length || array.length == 0) {
      return array;
    }
    final T[] ret = (T[])Array.newInstance(array[0].getClass(), array.length - 1);
    System.arraycopy(array, 0, ret, 0, position);
    System.arraycopy(array, position + 1, ret, position, array.length - position - 1);
    return ret;
  }

  /**
   * Unlike the generic overload, a null or empty array or an invalid position throws
   * IndexOutOfBoundsException.
   */
  public static byte[] removeFromArray(final byte[] array, final int position) throws IndexOutOfBoundsException {
    if (array == null || position < 0 || position >= array.length || array.length == 0) {
      throw new IndexOutOfBoundsException();
    }
    final byte[] ret = new byte[array.length - 1];
    System.arraycopy(array, 0, ret, 0, position);
    System.arraycopy(array, position + 1, ret, position, array.length - position - 1);
    return ret;
  }

  /**
   * Removes only the first element equal to element, and returns the input when none matches.
   */
  public static <T> T[] removeFromArray(final T[] array, final T element) {
    if (array == null || array.length == 0) {
      return array;
    }
    final int position = firstIndexOf(array, element);
    if (position < 0) {
      return array;
    }
    return removeFromArray(array, position);
  }

  public static byte[] addToArray(final byte[] array, final byte element) {
    return addToArray(array, element, (array == null) ? 0 : array.length);
  }

  /**
   * Position is clamped to 0..length, so inserting 9 at 5 into [1, 2] uses position 2 and gives
   * [1, 2, 9]. A null or empty array ignores position and returns a one-element array.
   */
  public static byte[] addToArray(final byte[] array, final byte element, int position){
    if (array == null || array.length == 0) {
      final byte[] ret = new byte[1];
      ret[0] = element;
      return ret;
    }
    if (position < 0) {
      position = 0;
    }
    else if (position > array.length) {
      position = array.length;
    }
    final byte[] ret = new byte[array.length + 1];
    System.arraycopy(array, 0, ret, 0, position);
    ret[position] = element;
    System.arraycopy(array, position, ret, position + 1, array.length - position);
    return ret;
  }

  public static <T> T[] addToArray(final T[] array, final T element) {
    return addToArray(array, element, (array == null) ? 0 : array.length);
  }

  public static <T> T[] addToArray(final T[] array, final T element, int position) {
    if (array == null || array.length == 0) {
      // The component type comes from element's class here, so element must be non-null.
      final T[] ret = (T[])Array.newInstance(element.getClass(), 1);
      ret[0] = element;
      return ret;
    }
    if (position < 0) {
      position = 0;
    }
    else if (position > array.length) {
      position = array.length;
    }
    final T[] ret = (T[])Array.newInstance(array.getClass().getComponentType(), array.length + 1);
    System.arraycopy(array, 0, ret, 0, position);
    ret[position] = element;
    System.arraycopy(array, position, ret, position + 1, array.length - position);
    return ret;
  }

  /**
   * Arrays.binarySearch needs the array sorted in its elements' natural order; otherwise the
   * answer is undefined.
   */
  public static <T> boolean sortedArrayContains(final T[] array, final T element) {
    return Arrays.binarySearch(array, element) >= 0;
  }

  public static <T> boolean contains(final T[] array, final T element) {
    if (array == null) {
      return false;
    }
    for (final T arrayElement : array) {
      if (arrayElement.equals(element)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Calls each array element's equals, scanning from index 0, and returns -1 for a null array or
   * no match.
   */
  public static <T> int firstIndexOf(final T[] array, final T element) {
    if (array == null) {
      return -1;
    }
    for (int i = 0; i < array.length; ++i) {
      if (array[i].equals(element)) {
        return i;
      }
    }
    return -1;
  }

  public static <T> int lastIndexOf(final T[] array, final T element) {
    if (array == null) {
      return -1;
    }
    for (int i = array.length - 1; i >= 0; --i) {
      if (array[i].equals(element)) {
        return i;
      }
    }
    return -1;
  }

  public static <T> String getArrayAsString(final T[] array) {
    return Arrays.toString(array);
  }

}
