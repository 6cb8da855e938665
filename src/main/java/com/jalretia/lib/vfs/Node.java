package com.jalretia.lib.vfs;

/**
 * One entry of a directory listing: either a file or a directory.
 */
public class Node
{
  private final File      mFile;
  private final Directory mDirectory;

  public Node(File file)
  {
    mFile = file;
    mDirectory = null;
  }

  public Node(Directory directory)
  {
    mFile = null;
    mDirectory = directory;
  }

  public boolean isFile()
  {
    return mFile != null;
  }

  public boolean isDirectory()
  {
    return mDirectory != null;
  }

  /**
   * @throws IllegalStateException if this node is a directory.
   */
  public File getFile()
  {
    if (mFile == null)
    {
      throw new IllegalStateException(mDirectory.getPath() + " is not a file");
    }
    return mFile;
  }

  /**
   * @throws IllegalStateException if this node is a file.
   */
  public Directory getDirectory()
  {
    if (mDirectory == null)
    {
      throw new IllegalStateException(mFile.getPath() + " is not a directory");
    }
    return mDirectory;
  }

  public String getName()
  {
    return isFile() ? mFile.getName() : mDirectory.getName();
  }
}
