/*
 * Tests the core logger with a file writer, and the stack of log contexts. A temporary file should
 * receive only lines at or above the writer's level, each with the account of the current context,
 * and nothing once the writer is removed. Nested contexts inherit fields from the enclosing one,
 * and ending them returns to the root context.
 */
package com.tordara.jalretia.lib.log;

import com.tordara.jalretia.lib.log.writers.ZEFileLogWriter;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZELogTest
{
  /**
   * A minimal concrete file writer. The priority, name and description are fixed values, so the
   * base class can be instantiated.
   */
  private static class FileWriter extends ZEFileLogWriter {
    FileWriter(String path) {
      super(path);
    }

    @Override
    public int getPriority() {
      return 1;
    }

    @Override
    public String getName() {
      return "test";
    }

    @Override
    public String getDescription() {
      return "test";
    }
  }

  @Test
  void linesAboveTheWriterLevelReachTheFileWithTheContextAccount() throws Exception {
    Path log = Files.createTempFile("zelog", ".log");
    FileWriter writer = new FileWriter(log.toString());
    writer.setEnabled(true);
    ZELog.core.addLogWriter(writer);
    CurrentZeLogContext.begin().setAccountName("user@example.test").freeze();
    try {
      // This debug line is expected to be filtered out by the writer's level, so only the warning
      // reaches the file.
      ZELog.core.debug("hidden");
      ZELog.core.warn("visible");
    } finally {
      // Ending the context and removing the writer in finally keeps both from leaking into the
      // line logged below or into later tests.
      CurrentZeLogContext.end();
      ZELog.core.removeLogWriter(writer);
    }
    ZELog.core.warn("after removal");

    List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
    assertEquals(1, lines.size());
    assertTrue(lines.get(0).endsWith("WARN user@example.test visible"), lines.get(0));
  }

  @Test
  void nestedContextsInheritAndEndBackToTheRoot() {
    CurrentZeLogContext.begin().setAccountName("outer").freeze();
    CurrentZeLogContext.begin().setDeviceId("dev").freeze();
    assertEquals("outer", CurrentZeLogContext.current().getAccountName());
    assertEquals("dev", CurrentZeLogContext.current().getDeviceId());
    CurrentZeLogContext.end();
    // Once the inner context ends, the device id reads as an empty string, not null, while the
    // account still comes from the outer context.
    assertEquals("", CurrentZeLogContext.current().getDeviceId());
    CurrentZeLogContext.end();
    assertTrue(CurrentZeLogContext.current().isRootContext());
  }
}
