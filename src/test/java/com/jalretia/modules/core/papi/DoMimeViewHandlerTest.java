/*
 * Checks that the core doMimeView handler reads a message file named relative to the "workingdir"
 * parameter and lists its MIME tree. It also checks that a file that does not exist gives an
 * answer that is not ok. Both tests go through the mimeView helper, which builds the request
 * context around the file name.
 */
package com.jalretia.modules.core.papi;

import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.ProvisioningImp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * zxsuite core doMimeView: the MIME tree of a message file, relative to the caller's working
 * directory.
 */
class DoMimeViewHandlerTest
{
  /**
   * A two-part multipart/mixed message split on boundary "b1": a text/plain part and an
   * application/pdf part whose body is a single header line, enough to give the part its type.
   */
  private static final String sMESSAGE = "From: a@example.com\r\n"
    + "To: b@example.com\r\n"
    + "Subject: parts\r\n"
    + "MIME-Version: 1.0\r\n"
    + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n"
    + "\r\n"
    + "--b1\r\n"
    + "Content-Type: text/plain\r\n"
    + "\r\n"
    + "hello\r\n"
    + "--b1\r\n"
    + "Content-Type: application/pdf\r\n"
    + "\r\n"
    + "%PDF-1.4\r\n"
    + "--b1--\r\n";

  /**
   * JUnit creates a fresh temporary directory for each test and removes it afterwards.
   */
  @TempDir
  Path mDir;

  private ZEPAPIResponse mimeView(String mime) throws Exception
  {
    Map<String, String> parameters = new HashMap<>();
    parameters.put("mime", mime);
    // The handler resolves the "mime" name against this directory, so "message.eml" is found in
    // mDir.
    parameters.put("workingdir", mDir.toString());
    ZEPAPIContext context = new ZEPAPIContext("test", "ZxCore", DoMimeViewHandler.sNAME, parameters, null, true, true,
                                              false, null, new ProvisioningImp());
    return new DoMimeViewHandler().handle(context);
  }

  @Test
  void mimeViewListsThePartsOfAMessageInTheWorkingDirectory() throws Exception
  {
    Files.writeString(mDir.resolve("message.eml"), sMESSAGE);
    String answer = mimeView("message.eml").json().toString();
    assertTrue(answer.contains("multipart/mixed"), answer);
    // The parts under the multipart root are expected with a leading "-" before their type in the
    // listing.
    assertTrue(answer.contains("-text/plain"), answer);
    assertTrue(answer.contains("-application/pdf"), answer);
  }

  @Test
  void aMissingMessageIsAnError() throws Exception
  {
    // optBoolean with a default of false means an answer with no "ok" key also counts as not ok.
    assertFalse(mimeView("missing.eml").json().optBoolean("ok", false));
  }
}
