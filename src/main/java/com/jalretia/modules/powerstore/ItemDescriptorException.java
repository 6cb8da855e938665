package com.jalretia.modules.powerstore;

import com.jalretia.lib.vfs.VfsError;

/**
 * A local cache file whose name does not describe an item.
 */
public class ItemDescriptorException extends VfsError
{
  public ItemDescriptorException(String name)
  {
    super("Invalid cache file name " + name);
  }
}
