package com.jalretia.lib.vfs;

/**
 * The node at the given path cannot be written.
 */
public class MissingWritePermissions extends VfsError
{
  public MissingWritePermissions(AbsolutePath path)
  {
    this(path.toString());
  }

  public MissingWritePermissions(String path)
  {
    super("Missing write permissions on " + path);
  }
}
