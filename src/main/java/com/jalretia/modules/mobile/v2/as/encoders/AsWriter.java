package com.jalretia.modules.mobile.v2.as.encoders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes an ActiveSync response. Tags carry their code page in the bits above the low byte, as
 * in 0x716 for FolderSync; the writer switches code page when needed. writeTagWithContent(tag)
 * opens an element that writeEndTag closes; the forms with a value write a whole element.
 */
public interface AsWriter
{
  void writeHeader() throws IOException;

  void writeTag(int tag) throws IOException;

  void writeTag(int tag, boolean value) throws IOException;

  void writeEndTag() throws IOException;

  void writeContent(InputStream inputStream) throws IOException;

  void writeTagWithContent(int tag) throws IOException;

  void writeTagWithContent(int tag, String value) throws IOException;

  void writeTagWithContent(int tag, int value) throws IOException;

  void writeTagWithContent(int tag, long value) throws IOException;

  void writeTagWithContent(int tag, double value) throws IOException;

  void writeTagWithContent(int tag, boolean value) throws IOException;

  void writeTagWithContent(int tag, InputStream inputStream) throws IOException;

  void writeTagWithContent(int tag, List<String> values) throws IOException;

  void writeTagWithContentAsString(int tag, InputStream inputStream) throws IOException;

  void writeTagWithContentAsBase64String(int tag, InputStream inputStream) throws IOException;

  void writeHttpResponseContent(InputStream inputStream) throws IOException;

  void writeHttpResponseHeader(String headerName, String value) throws IOException;

  void writeHttpStatusResponse(int errorCode) throws IOException;

  void writeMultipart(List<InputStream> list) throws IOException;

  void flush() throws IOException;

  OutputStream getOutputStream();
}
