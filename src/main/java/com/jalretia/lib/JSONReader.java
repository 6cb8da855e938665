/*
 * Reads the whole file as UTF-8 and returns an already completed future. The first non-blank
 * character decides whether a ContainerList is built from a JSON array or a Container from the
 * text.
 */
package com.jalretia.lib;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.vfs.File;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a JSON file: an object becomes a Container, an array a ContainerList.
 */
public class JSONReader
{
  public Future<Object, Exception> read(File file)
  {
    Promise<Object, Exception> promise = new Promise<>(Exception.class);
    try (InputStream stream = file.openInputStreamWrapper())
    {
      String text = IOUtils.toString(stream, StandardCharsets.UTF_8).trim();
      // Trimming first means leading whitespace or newlines before "[" still count as an array.
      if (text.startsWith("["))
      {
        promise.setSuccess(ZEUtils.buildContainerList(new JSONArray(text)));
      }
      else
      {
        promise.setSuccess(ZEUtils.buildContainer(text));
      }
    }
    catch (Exception e)
    {
      // Any failure to open, read or parse ends up as a failed future; nothing is thrown.
      promise.setFailure(e);
    }
    return promise;
  }
}
