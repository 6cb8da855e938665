/*
 * Collects a protocol response in memory and sends it, together with extra binary streams, as one
 * length-prefixed multipart body. The constructor has the factory build the encoding writer on top
 * of mByteArray, so every tag, header and status call forwarded to mAsWriter lands in that buffer
 * rather than on the real stream. writeMultipart takes the buffer as part one and reads each given
 * stream fully as a further part, then writeMultipartData writes the part table and the data to
 * mOutputStream. getOutputStream and flush act on mOutputStream directly, so bytes written through
 * them bypass the buffer.
 */
package com.jalretia.modules.mobile.v2.as.encoders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.utils.IOUtils;

public class MultipartAsWriter implements AsWriter {
  private static final int HEADER_SIZE = 4;
  private static final int PART_HEADER_SIZE = 8;

  /**
   * Target of the delegate writer; it is never reset, so all delegate output since construction
   * becomes part one.
   */
  private final ByteArrayOutputStream mByteArray;
  private final AsWriter              mAsWriter;
  private final OutputStream          mOutputStream;

  public MultipartAsWriter(HttpServletResponse response, OutputStream outputStream, AsWriterFactory asWriterFactory) {
    mOutputStream = outputStream;
    mByteArray = new ByteArrayOutputStream(1024);
    // The delegate writes into mByteArray, not outputStream, and that redirection is what produces
    // the buffered first part.
    mAsWriter = asWriterFactory.create(response, mByteArray);
  }

  @Override
  public OutputStream getOutputStream() {
    return mOutputStream;
  }

  @Override
  public void flush() throws IOException {
    mOutputStream.flush();
  }

  /**
   * Writes the buffered response as the first part, followed by one part per input stream.
   */
  @Override
  public void writeMultipart(List<InputStream> list) throws IOException {
    List<byte[]> dataList = new ArrayList<>(list.size() + 1);

    // Flushing first pushes anything the delegate still holds into mByteArray before the snapshot
    // is taken.
    mAsWriter.flush();
    dataList.add(mByteArray.toByteArray());

    for (InputStream in : list) {
      ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
      // Each stream is read to its end into memory because its length must be known before the
      // table is written; the streams are not closed here.
      IOUtils.copy(in, out);
      dataList.add(out.toByteArray());
    }

    writeMultipartData(dataList);
  }

  // Layout: part count, then (offset, length) per part, all little-endian ints, then the part data
  private void writeMultipartData(List<byte[]> list) throws IOException {
    // The buffer is sized to HEADER_SIZE, so array() is exactly the four little-endian bytes of
    // the count.
    ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(list.size());
    mOutputStream.write(buffer.array());

    buffer = ByteBuffer.allocate(PART_HEADER_SIZE);
    buffer.order(ByteOrder.LITTLE_ENDIAN);

    // Data starts right after the count and the table. Example: a 10-byte response and one 5-byte
    // stream give 4 + 2 * 8 = 20, so the entries are (20, 10) and (30, 5), and the body is 35
    // bytes long.
    int firstByteUsableForData = HEADER_SIZE + (list.size() * PART_HEADER_SIZE);
    for (byte[] data : list) {
      buffer.putInt(firstByteUsableForData);
      buffer.putInt(data.length);
      mOutputStream.write(buffer.array());
      // clear resets the position so the same 8-byte buffer takes the next entry; the two putInts
      // fill it completely.
      buffer.clear();
      firstByteUsableForData += data.length;
    }

    // Parts follow in table order with no padding, which is what keeps the running offsets
    // correct.
    for (byte[] data : list) {
      mOutputStream.write(data);
    }
  }

  @Override public void writeTag(int tag) throws IOException {
    mAsWriter.writeTag(tag);
  }

  @Override public void writeEndTag() throws IOException {
    mAsWriter.writeEndTag();
  }

  @Override public void writeContent(InputStream inputStream) throws IOException {
    mAsWriter.writeContent(inputStream);
  }

  @Override public void writeTagWithContent(int tag, String value) throws IOException {
    mAsWriter.writeTagWithContent(tag, value);
  }

  @Override public void writeTagWithContentAsString(int tag, InputStream inputStream) throws IOException {
    mAsWriter.writeTagWithContentAsString(tag, inputStream);
  }

  @Override public void writeTagWithContentAsBase64String(int tag, InputStream
      inputStream) throws IOException {
    mAsWriter.writeTagWithContentAsBase64String(tag, inputStream);
  }

  @Override public void writeHttpResponseContent(InputStream inputStream) throws IOException {
    mAsWriter.writeHttpResponseContent(inputStream);
  }

  @Override public void writeHttpResponseHeader(final String headerName, final String value) throws IOException {
    mAsWriter.writeHttpResponseHeader(headerName, value);
  }

  @Override public void writeHttpStatusResponse(final int errorCode) throws IOException {
    mAsWriter.writeHttpStatusResponse(errorCode);
  }

  @Override public void writeTagWithContent(final int tag, final InputStream inputStream) throws IOException {
    mAsWriter.writeTagWithContent(tag, inputStream);
  }

  @Override public void writeTagWithContent(int tag, int value) throws IOException {
    mAsWriter.writeTagWithContent(tag, value);
  }

  @Override public void writeTagWithContent(int tag, long value) throws IOException {
    mAsWriter.writeTagWithContent(tag, value);
  }

  @Override public void writeTagWithContent(int tag, double value) throws IOException {
    mAsWriter.writeTagWithContent(tag, value);
  }

  @Override public void writeTag(int tag, boolean value) throws IOException {
    mAsWriter.writeTag(tag, value);
  }

  @Override public void writeTagWithContent(int tag, boolean value) throws IOException {
    mAsWriter.writeTagWithContent(tag, value);
  }

  @Override public void writeTagWithContent(int tag) throws IOException {
    mAsWriter.writeTagWithContent(tag);
  }

  @Override public void writeHeader() throws IOException {
    mAsWriter.writeHeader();
  }

  @Override public void writeTagWithContent(int tag, List<String> stringList) throws IOException {
    mAsWriter.writeTagWithContent(tag, stringList);
  }
}
