/*
 * Holds a plain int with no synchronization. The AndGet methods return the value after the change,
 * and overflow wraps as int arithmetic does.
 */
package com.jalretia.lib;

/**
 * This class is a simple couter implementation
 */
public class SimpleCounter
{

  private int mCounter;

  public SimpleCounter()
  {
    this(0);
  }

  public SimpleCounter(
    int rStartCount
  )
  {
    mCounter = rStartCount;
  }

  public void increment()
  {
    mCounter++;
  }

  public int incrementAndGet()
  {
    return ++mCounter;
  }

  public void decrement()
  {
    mCounter--;
  }

  public int decrementAndGet()
  {
    return --mCounter;
  }

  public int get()
  {
    return mCounter;
  }

  public void reset()
  {
    mCounter = 0;
  }

}
