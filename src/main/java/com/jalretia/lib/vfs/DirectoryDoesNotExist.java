package com.jalretia.lib.vfs;

/**
 * The directory at the given path does not exist.
 */
public class DirectoryDoesNotExist extends VfsError
{
  public DirectoryDoesNotExist(AbsolutePath path)
  {
    super("Directory " + path + " does not exist");
  }
}
