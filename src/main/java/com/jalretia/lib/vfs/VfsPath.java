package com.jalretia.lib.vfs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Common base of the VFS paths: an immutable list of name segments. Segments never contain "/";
 * empty segments and "." are dropped when a path is parsed, so "a//b/" and "a/./b" give a, b.
 */
public abstract class VfsPath implements Iterable<String>
{
  protected final List<String> mTokens;

  protected VfsPath(List<String> tokens)
  {
    mTokens = Collections.unmodifiableList(new ArrayList<>(tokens));
  }

  protected static List<String> parse(String path)
  {
    List<String> tokens = new ArrayList<>();
    if (path == null)
    {
      return tokens;
    }
    for (String token : path.split("/"))
    {
      if (!token.isEmpty() && !token.equals("."))
      {
        tokens.add(token);
      }
    }
    return tokens;
  }

  protected List<String> childTokens(String child)
  {
    List<String> tokens = new ArrayList<>(mTokens);
    tokens.addAll(parse(child));
    return tokens;
  }

  /**
   * A path has a parent as long as it has at least one segment: "/a" has the root, "a" has the
   * empty relative path.
   */
  public boolean hasParent()
  {
    return !mTokens.isEmpty();
  }

  public boolean isEmpty()
  {
    return mTokens.isEmpty();
  }

  @Override
  public Iterator<String> iterator()
  {
    return mTokens.iterator();
  }

  protected String join()
  {
    return String.join("/", mTokens);
  }

  @Override
  public int hashCode()
  {
    return mTokens.hashCode();
  }
}
