/*
 * Stand-in for the host mail server's ZAL layer: Blob, content stored as a file on this machine.
 */
package org.openzal.zal;

import java.io.File;

public abstract class Blob
{
  public abstract File getFile();
}
