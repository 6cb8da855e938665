package com.jalretia.lib.vfs;

import java.util.List;

/**
 * A path below some directory, e.g. "a/b", with no leading or trailing "/". The empty relative
 * path is "".
 */
public class RelativePath extends VfsPath
{
  public RelativePath(String path)
  {
    super(parse(path));
  }

  protected RelativePath(List<String> tokens)
  {
    super(tokens);
  }

  public RelativePath addChild(String child)
  {
    return new RelativePath(childTokens(child));
  }

  /**
   * The parent of "a" is "", and "" is its own parent.
   */
  public RelativePath getParent()
  {
    if (mTokens.isEmpty())
    {
      return this;
    }
    return new RelativePath(mTokens.subList(0, mTokens.size() - 1));
  }

  public String getName()
  {
    return mTokens.isEmpty() ? "" : mTokens.get(mTokens.size() - 1);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof RelativePath))
    {
      return false;
    }
    return mTokens.equals(((RelativePath) o).mTokens);
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }

  @Override
  public String toString()
  {
    return join();
  }
}
