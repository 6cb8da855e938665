/*
 * Stand-in for the host mail server's ZAL layer: the host's LDIFWriter, which writes directory
 * entries as LDIF to a file (through the UnboundID SDK's writer).
 */
package org.openzal.zal.ldap;

import java.io.Closeable;
import java.io.IOException;

public class LDIFWriter implements Closeable
{
  private final com.unboundid.ldif.LDIFWriter mWriter;

  public LDIFWriter(String path) throws IOException
  {
    mWriter = new com.unboundid.ldif.LDIFWriter(path);
  }

  public void writeEntry(ZalSearchResultEntry entry) throws IOException
  {
    mWriter.writeEntry(entry.toUnboundId());
  }

  @Override
  public void close() throws IOException
  {
    mWriter.close();
  }
}
