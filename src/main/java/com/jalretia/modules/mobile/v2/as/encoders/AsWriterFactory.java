package com.jalretia.modules.mobile.v2.as.encoders;

import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Builds the writer of one response.
 */
public interface AsWriterFactory
{
  AsWriter create(HttpServletResponse response, OutputStream outputStream);
}
