package com.jalretia.lib.vfs.niofs;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.lib.vfs.blockingfs.BlockingDirectory;
import com.tordara.jalretia.lib.vfs.niofs.NioFile;

/**
 * Directory of the local file system, identified by its owning file system and absolute path.
 */
public class NioDirectory extends BlockingDirectory
{
  protected ZxVFS mNioFS;

  public NioDirectory( final ZxVFS nioFS, String name, final AbsolutePath path )
  {
    super(nioFS, name, path);
    mNioFS = nioFS;
  }

  /**
   * Resolve a sub file to a name
   * <p>
   * A name containing "/" is not accepted
   *
   * @param name to the new file
   * @return The file instance, this doesn't imply the file exists. Use {@link File#exists()} first.
   * @throws RuntimeException if the name contains "/".
   */
  @Override
  public File resolveFile( String name ) throws RuntimeException
  {
    if( name.contains("/") )
    {
      throw new RuntimeException("Cannot resolve file with absolute path");
    }
    return new NioFile(mNioFS, this, name);
  }

  @Override
  public Directory resolveDirectory( String name )
  {
    if( name.contains("/") )
    {
      throw new RuntimeException("Cannot handle a path.");
    }
    // The child's path is this directory's absolute path plus the name, so names must be single
    // segments.
    return new NioDirectory(mNioFS, name, mAbsolutePath.addChild(name));
  }

  @Override
  public boolean equals( Object o )
  {
    if( this == o )
    {
      return true;
    }
    if( o == null || getClass() != o.getClass() )
    {
      return false;
    }

    final NioDirectory nodes = (NioDirectory) o;

    // The name is ignored; only the file system and absolute path count. hashCode uses the same
    // two fields so it stays consistent with equals.
    if( !mNioFS.equals(nodes.mNioFS) )
    {
      return false;
    }
    return mAbsolutePath.equals(nodes.mAbsolutePath);
  }

  @Override
  public int hashCode()
  {
    int result = mNioFS.hashCode();
    result = 31 * result + mAbsolutePath.hashCode();
    return result;
  }
}
