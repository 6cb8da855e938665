package com.jalretia.lib.vfs;

/**
 * The path a file system is rooted at: "/" by default, or "/prefix" for stores that keep their
 * objects under a key prefix.
 */
public class RootPath extends AbsolutePath
{
  public RootPath()
  {
    super("/");
  }

  public RootPath(String prefix)
  {
    super(prefix);
  }
}
