package com.jalretia.lib.vfs;

/**
 * The file at the given path does not exist.
 */
public class FileDoesNotExist extends VfsError
{
  public FileDoesNotExist(AbsolutePath path)
  {
    super("File " + path + " does not exist");
  }
}
