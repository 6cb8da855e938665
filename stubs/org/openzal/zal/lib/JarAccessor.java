/*
 * Stand-in for the host mail server's ZAL layer: JarAccessor, a handle on one jar file.
 */
package org.openzal.zal.lib;

import java.io.File;

public class JarAccessor
{
  public JarAccessor(File jarFile)
  {
  }
}
