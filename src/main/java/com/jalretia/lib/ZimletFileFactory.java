package com.jalretia.lib;

import java.io.IOException;

import org.openzal.zal.ZimletFile;

/**
 * Opens zimlet packages by path.
 */
public class ZimletFileFactory
{
  public ZimletFile create(String path) throws IOException
  {
    return new ZimletFile(path);
  }
}
