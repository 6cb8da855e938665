package com.jalretia.lib.vfs;

/**
 * The node at the given path exists but cannot be read.
 */
public class MissingReadPermissions extends VfsError
{
  public MissingReadPermissions(AbsolutePath path)
  {
    super("Missing read permissions on " + path);
  }
}
