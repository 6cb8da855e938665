package com.jalretia.lib.vfs;

import java.util.List;

/**
 * A path from the root of a file system, e.g. "/a/b". The root itself is "/". Iterating gives the
 * segments without the root: "/a/b" gives a, b.
 */
public class AbsolutePath extends VfsPath
{
  public AbsolutePath(String path)
  {
    super(parse(path));
  }

  protected AbsolutePath(List<String> tokens)
  {
    super(tokens);
  }

  public AbsolutePath addChild(String child)
  {
    return new AbsolutePath(childTokens(child));
  }

  /**
   * The parent of the root is the root.
   */
  public AbsolutePath getParent()
  {
    if (mTokens.isEmpty())
    {
      return this;
    }
    return new AbsolutePath(mTokens.subList(0, mTokens.size() - 1));
  }

  /**
   * The last segment, or "/" for the root.
   */
  public String getName()
  {
    return mTokens.isEmpty() ? "/" : mTokens.get(mTokens.size() - 1);
  }

  public RelativePath toRelative()
  {
    return new RelativePath(mTokens);
  }

  /**
   * The segments after base, e.g. "/a/b/c" relative to "/a" is "b/c".
   *
   * @throws IllegalArgumentException if base is not this path or one of its ancestors.
   */
  public RelativePath relativeTo(AbsolutePath base)
  {
    if (!startsWith(base))
    {
      throw new IllegalArgumentException(this + " is not below " + base);
    }
    return new RelativePath(mTokens.subList(base.mTokens.size(), mTokens.size()));
  }

  /**
   * The segments of path below this one, e.g. "/a" and "/a/b/c" give "b/c".
   */
  public RelativePath getSubdirectoryRelativePath(AbsolutePath path)
  {
    return path.relativeTo(this);
  }

  public String toStringWithTrailingSlash()
  {
    String path = toString();
    return path.endsWith("/") ? path : path + "/";
  }

  public boolean startsWith(AbsolutePath base)
  {
    return base.mTokens.size() <= mTokens.size()
      && mTokens.subList(0, base.mTokens.size()).equals(base.mTokens);
  }

  public java.io.File toFile()
  {
    return new java.io.File(toString());
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // A RootPath and an AbsolutePath with the same segments are the same path.
    if (!(o instanceof AbsolutePath))
    {
      return false;
    }
    return mTokens.equals(((AbsolutePath) o).mTokens);
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }

  @Override
  public String toString()
  {
    return "/" + join();
  }
}
