/*
 * Writes WBXML tokens directly to an output stream. writeHeader must run first: it writes the
 * four-byte header and sets the current code page to 0, and until then the namespace-checked tag
 * methods throw RuntimeException. Each tag int carries the code page in tag >> 8 and the token in
 * the low byte, and a page switch is emitted only when the page changes. Text goes out as an
 * inline string with NUL bytes removed, binary as opaque data with a multi-byte length, and
 * elements with content are closed by END (0x01).
 */
package com.jalretia.modules.mobile.v2.as.encoders;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class WbXmlStreamWriter implements AsWriter {
  private final OutputStream          mOutputStream;
  private final HttpServletResponse   mResponse;
  /**
   * Code page last switched to; null means writeHeader has not run yet.
   */
  private       Integer               mCurrentNamespace = null;

  /**
   * Without a response, writeHttpResponseHeader and writeHttpStatusResponse throw through
   * getServletResponse.
   */
  public WbXmlStreamWriter(
    OutputStream outputStream)
  {
    mOutputStream = outputStream;
    mResponse = null;
  }

  @Inject
  public WbXmlStreamWriter(
    @Assisted HttpServletResponse response,
    @Assisted OutputStream outputStream)
  {
    mOutputStream = outputStream;
    mResponse = response;
  }

  private HttpServletResponse getServletResponse() {
    if (mResponse == null) {
      throw new RuntimeException();
    }
    return mResponse;
  }

  @Override
  public void writeTag(int tag)
    throws IOException
  {
    if (mCurrentNamespace == null) {
      throw new RuntimeException();
    }

    // Example: tag 1037 is page 1037 >> 8 = 4 and token 1037 & 0xFF = 13, so on page 0 this writes
    // 0x00 0x04 0x0D.
    int namespace = tag >> 8;
    if (namespace != mCurrentNamespace) {
      mOutputStream.write(0);
      mOutputStream.write(namespace);
      mCurrentNamespace = namespace;
    }
    mOutputStream.write((tag & 0xFF));
  }

  @Override
  public void writeEndTag()
    throws IOException
  {
    if (mCurrentNamespace == null) {
      throw new RuntimeException();
    }

    // END closes the innermost element opened with the content bit; each such open needs exactly
    // one call.
    mOutputStream.write(1);
  }

  @Override
  public void writeContent(InputStream inputStream)
    throws IOException
  {
    // There is no namespace check here. The input is buffered fully because the opaque length must
    // come before the bytes, and the trailing END closes the element the caller opened.
    mOutputStream.write(0xC3);
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024 * 4);
    IOUtils.copy(inputStream, byteArrayOutputStream);
    writeInt(byteArrayOutputStream.size());
    mOutputStream.write(byteArrayOutputStream.toByteArray());
    mOutputStream.write(1);
  }

  @Override
  public void writeTagWithContent(int tag, String value)
    throws IOException
  {
    if (mCurrentNamespace == null) {
      throw new RuntimeException();
    }
    // Bytes of 0 are dropped because 0x00 terminates the inline string; UTF-8 yields 0 only for
    // the NUL character, so "a", NUL, "b" is sent as "ab".
    byte[] content = value.getBytes("UTF-8");
    byte[] buffer = new byte[content.length];
    int bufferCounter = 0;
    for (int counter=0; counter<content.length; counter++) {
      if (content[counter] != 0) {
        buffer[bufferCounter++] = content[counter];
      }
    }
    // Adding 0x40 sets the has-content bit, e.g. 1037 becomes 1101, which is token 0x4D on page 4;
    // the page stays the same only while the low byte is below 0xC0.
    writeTag(getTagWithContent(tag));
    // STR_I (0x03), the filtered bytes, the 0x00 terminator, then END to close the element.
    mOutputStream.write(3);
    mOutputStream.write(buffer, 0, bufferCounter);
    mOutputStream.write(0);
    mOutputStream.write(1);
  }

  /**
   * Writes i as a WBXML multi-byte integer, seven bits per byte, most significant group first,
   * with the high bit set on all but the last byte. Example: 300 splits into groups 44 and 2 and
   * is written as 0x82 0x2C. Five bytes cover any non-negative int.
   */
  private void writeInt(int i) throws IOException {
    byte[] buf = new byte[5];
    int idx = 0;
    do {
      buf[idx++] =  (byte)(i &0x7F);
      i = i >> 7;
    }
    while (i != 0);

    while (idx > 1) {
      mOutputStream.write(buf[--idx] | 0x80);
    }

    mOutputStream.write(buf[0]);
  }

  @Override
  public void writeTagWithContentAsString(int tag, InputStream inputStream)
    throws IOException
  {
    if (mCurrentNamespace == null) {
      throw new RuntimeException();
    }
    writeTag(getTagWithContent(tag));
    mOutputStream.write(3);
    // Reads chunks until read returns -1; that last pass copies nothing because the inner loop
    // does not run. NULs are squeezed out in place, which works because j never passes i.
    for (int read = 0; read > -1;) {
      byte[] buffer = new byte[64 * 1024];
      read = inputStream.read(buffer);
      int j = 0;
      for (int i=0; i<read; i++) {
        if (buffer[i] != 0) {
          buffer[j++] = buffer[i];
        }
      }
      mOutputStream.write(buffer, 0, j);
    }
    mOutputStream.write(0);
    mOutputStream.write(1);
  }

  @Override
  public void writeTagWithContentAsBase64String(int tag, InputStream inputStream)
    throws IOException
  {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(4096);
    IOUtils.copy(inputStream, byteArrayOutputStream);
    // Base64 text contains no NUL bytes, so the inline-string filter leaves it intact.
    writeTagWithContent(tag, new Base64().encodeToString(byteArrayOutputStream.toByteArray()));
    byteArrayOutputStream.close();
  }

  @Override
  public void writeHttpResponseContent(InputStream inputStream)
    throws IOException
  {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(4096);
    IOUtils.copy(inputStream, byteArrayOutputStream);
    // Raw bytes with no WBXML framing, flushed at once.
    mOutputStream.write(byteArrayOutputStream.toByteArray());
    mOutputStream.flush();
  }

  @Override
  public void writeHttpResponseHeader(final String headerName, final String value)
    throws IOException
  {
    getServletResponse().setHeader(headerName, value);
  }

  @Override
  public void writeHttpStatusResponse(final int errorCode)
    throws IOException
  {
    getServletResponse().setStatus(errorCode);
  }

  @Override
  public void writeTagWithContent(final int tag, final InputStream inputStream)
    throws IOException
  {
    if (mCurrentNamespace == null) {
      throw new RuntimeException();
    }
    // Opaque form: the flagged tag, 0xC3, the multi-byte length, the data, then END for this
    // element.
    writeTag(getTagWithContent(tag));
    mOutputStream.write(0xC3);
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(4096);
    IOUtils.copy(inputStream, byteArrayOutputStream);
    writeInt(byteArrayOutputStream.size());
    mOutputStream.write(byteArrayOutputStream.toByteArray());
    mOutputStream.write(1);
  }

  @Override
  public void writeTagWithContent(int tag, int value)
    throws IOException
  {
    writeTagWithContent(tag, String.valueOf(value));
  }

  @Override
  public void writeTagWithContent(int tag, long value)
    throws IOException
  {
    writeTagWithContent(tag, String.valueOf(value));
  }

  @Override
  public void writeTagWithContent(int tag, double value)
    throws IOException
  {
    writeTagWithContent(tag, String.valueOf(value));
  }

  @Override
  public void writeTag(int tag, boolean value)
    throws IOException
  {
    // false writes nothing; true writes the bare token without the content bit, so no END follows.
    if (value) {
      writeTag(tag);
    }
  }

  @Override
  public void writeTagWithContent(int tag, boolean value)
    throws IOException
  {
    // Booleans go out as the strings "1" and "0".
    writeTagWithContent(tag, value ? 1 : 0);
  }

  @Override
  public void writeTagWithContent(int tag)
    throws IOException
  {
    // Only opens the element with the content bit; the caller must close it with writeEndTag.
    writeTag(getTagWithContent(tag));
  }

  @Override
  public void flush() throws IOException {
    mOutputStream.flush();
  }

  @Override
  public void writeHeader()
    throws IOException
  {
    byte[] header = new byte[4];
    header[0] = 0x03; //WBXML 1.3
    header[1] = 0x01; //Unknown or missing public identifier
    header[2] = 106;  //UTF-8
    header[3] = 0x00; //No string table

    mOutputStream.write(header);
    // Page 0 is WBXML's starting page, so a first tag on page 0 emits no switch.
    mCurrentNamespace = 0;
  }

  @Override
  public void writeTagWithContent(int tag, List<String> values)
    throws IOException
  {
    // Each value becomes its own element under the same tag; an empty list writes nothing.
    for(String value: values) {
      writeTagWithContent(tag, value);
    }
  }

  private int getTagWithContent(int tag) {
    return tag + 0x40;
  }

  @Override
  public OutputStream getOutputStream() {
    return mOutputStream;
  }

  @Override
  public void writeMultipart(List<InputStream> list) throws IOException {
    throw new UnsupportedOperationException();
  }
}
