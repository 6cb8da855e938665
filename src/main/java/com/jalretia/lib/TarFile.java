package com.jalretia.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class TarFile
{
  private InputStream sInputStream;
  private TarArchiveInputStream sTarInputStream;

  public TarFile(InputStream input) throws IOException
  {
    this.sInputStream = input;

    // Detection uses mark/reset, so the input stream must support mark or reset throws
    // IOException.
    if ( isGzipped() )
    {
      this.sInputStream = new GZIPInputStream(this.sInputStream);
    }

    this.sTarInputStream = new TarArchiveInputStream(this.sInputStream);
  }

  public File getNextEntry() throws IOException
  {
    final TarArchiveEntry entry = this.sTarInputStream.getNextTarEntry();
    return entry == null ? null : new File(entry.getName());
  }

  /**
   * Consumes 263 bytes of the underlying, possibly decompressed, stream without resetting. Those
   * bytes are then missing for getNextEntry.
   */
  public boolean isTar() throws IOException
  {
    final byte[] buffer = new byte[6];

    // The tar magic starts at offset 0x101 (257)
    long read = this.sInputStream.skip(257L);
    if ( read < 257L )
    {
      return false;
    }

    read = this.sInputStream.read(buffer);
    String sign = new String(buffer);
    // Matches the six bytes "ustar " with a trailing space or "ustar" with a trailing null byte,
    // and only if all six were read.
    return read >= 6L && (sign.equals("ustar ") || sign.equals("ustar\0"));
  }

  private boolean isGzipped() throws IOException
  {
    // Read the first two bytes as a little-endian short
    this.sInputStream.mark(2);
    // The first byte becomes the low half. For example, bytes 0x1f, 0x8b give 0x1f | 0x8b00 =
    // 0x8b1f, which equals GZIP_MAGIC.
    int header = this.sInputStream.read() | (this.sInputStream.read() << 8);
    this.sInputStream.reset();
    // Check for the gzip magic
    return header == GZIPInputStream.GZIP_MAGIC;
  }
}
