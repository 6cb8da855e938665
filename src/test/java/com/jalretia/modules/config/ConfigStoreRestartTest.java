package com.jalretia.modules.config;

import com.jalretia.boot.JalretiaExtension;
import com.jalretia.boot.ProgramUnderTest;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.ExampleHost;

import static com.jalretia.boot.ProgramUnderTest.zxsuite;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The config store's records over a restart of the program, as the example host starts it: a
 * setting, one unset, a record of a store a module registers (an ABQ rule) and a bucket
 * configuration, read back as one.
 */
class ConfigStoreRestartTest
{
  @TempDir
  static Path sDir;
  private static JalretiaExtension sExtension;

  @AfterAll
  static void stop()
  {
    sExtension.shutdown();
  }

  @Test
  void settingsAndRulesSetBeforeARestartAreReadAfterIt() throws Exception
  {
    sExtension = ProgramUnderTest.start(sDir, "restart.example.com\n");
    zxsuite("config", "set", "global", "ZxCore_NTMailFrom", "admin@example.com");
    zxsuite("config", "set", "global", "metricsInterval", "20");
    zxsuite("config", "unset", "global", "metricsInterval");
    zxsuite("mobile", "abq", "setRule", "^iPhone.*", "Blocked", "1");
    String bucket = zxsuite("core", "doCreateBucket", "S3", "restartbucket", "AKEY", "secret", "url", "http://127.0.0.1:1")
      .replaceAll("(?s).*'(.*)'.*", "$1");

    sExtension.shutdown();
    sExtension = ExampleHost.start();
    String setting = zxsuite("--json", "config", "get", "global", "ZxCore_NTMailFrom");
    assertTrue(setting.contains("\"value\":\"admin@example.com\""), setting);
    String unset = zxsuite("--json", "config", "get", "global", "metricsInterval");
    assertTrue(unset.contains("\"inheritedFrom\":\"default\""), unset);
    String rules = zxsuite("--json", "mobile", "abq", "listRules");
    assertTrue(rules.contains("\"pattern\":\"^iPhone.*\""), rules);
    String deleted = zxsuite("--json", "core", "doDeleteBucket", "S3", bucket);
    assertTrue(deleted.contains("\"ok\":true"), deleted);
  }
}
