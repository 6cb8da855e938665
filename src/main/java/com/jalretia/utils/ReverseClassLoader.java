/*
 * Resolves classes child-first through its own URLs, falls back to the parent when they lack a
 * class, and sends names matching a prefix straight to the parent. Each load runs under a per-name
 * lock. When debug is on, each class defined from its own URLs is printed to standard error.
 */
package com.jalretia.utils;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * Child-first class loader: a class is looked for in its own URLs before the parent, except the
 * names starting with one of the parent prefixes, which always come from the parent.
 */
public class ReverseClassLoader extends URLClassLoader
{
  private final String mName;
  private final List<String> mParentPrefixes;
  private final boolean mDebug;

  static
  {
    // This must run before any instance exists, so that getClassLoadingLock gives one lock per
    // class name and threads can load different names at once.
    ClassLoader.registerAsParallelCapable();
  }

  public ReverseClassLoader(String name, List<String> parentPrefixes, URL[] urls, ClassLoader parent, boolean debug)
  {
    super(urls, parent);
    mName = name;
    mParentPrefixes = parentPrefixes;
    mDebug = debug;
  }

  private boolean isParentClass(String className)
  {
    for (String prefix : mParentPrefixes)
    {
      if (className.startsWith(prefix))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException
  {
    synchronized (getClassLoadingLock(className))
    {
      // A name already defined here is returned as it is, since defining it a second time throws
      // LinkageError.
      Class<?> cls = findLoadedClass(className);
      if (cls == null)
      {
        if (isParentClass(className))
        {
          cls = getParent().loadClass(className);
        }
        else
        {
          try
          {
            cls = findClass(className);
            if (mDebug)
            {
              System.err.println(mName + " loaded " + className);
            }
          }
          catch (ClassNotFoundException e)
          {
            cls = getParent().loadClass(className);
          }
        }
      }
      if (resolve)
      {
        resolveClass(cls);
      }
      return cls;
    }
  }

  @Override
  public String toString()
  {
    return mName;
  }
}
