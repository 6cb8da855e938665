/*
 * Loads a whole file as UTF-8 text and parses it into a Container, reporting any failure as a
 * failed Try.
 */
package com.jalretia.modules.auth.handlers;

import com.jalretia.lib.Container;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.inject.Inject;

public class JsonReader {
  private static final Charset DEFAULT_ENCODING = StandardCharsets.UTF_8;

  @Inject
  public JsonReader() {}

  public Try<Container> read(String importFile) {
    // A null name fails explicitly instead of reaching Paths.get; unreadable files or unparsable
    // content fail inside Try.of.
    if (importFile == null) return Try.failure(new NullPointerException("importFile"));
    return Try.of(() -> ZEUtils.buildContainer(new String(Files.readAllBytes(Paths.get(importFile)),
                                                  DEFAULT_ENCODING)));
  }
}
