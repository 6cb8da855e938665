/*
 * Starts the program once for the class with ProgramUnderTest, given a domain and an account. The
 * test adds a message to that account's mailbox, creates a second volume through the zxsuite
 * command line and asks for a volume-to-volume move. It then polls the operation list until
 * nothing is queued or running. Finally it reads the message back, checking that its blob lives
 * under the new volume's directory and still holds the same bytes.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.boot.JalretiaExtension;
import com.jalretia.boot.ProgramUnderTest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManagerImp;
import org.openzal.zal.Message;
import org.openzal.zal.ProvisioningImp;

import static com.jalretia.boot.ProgramUnderTest.zxsuite;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program started as the example host starts it: zxsuite moves the blobs of the primary volume
 * to a new one, and the message is read from there through its mailbox.
 */
class VolumeToVolumeMoveTest
{
  private static final byte[] MESSAGE = "Subject: moved\r\n\r\nbody\r\n".getBytes(StandardCharsets.UTF_8);

  @TempDir
  static Path sDir;
  private static JalretiaExtension sExtension;

  @BeforeAll
  static void start() throws Exception
  {
    sExtension = ProgramUnderTest.start(sDir, "hsm.example.com\nmoved@hsm.example.com\n");
  }

  @AfterAll
  static void stop()
  {
    // start may throw before assigning sExtension, and shutdown is skipped in that case.
    if (sExtension != null)
    {
      sExtension.shutdown();
    }
  }

  @Test
  void theBlobsOfAVolumeMoveToAnotherAndStillReadThroughTheMailbox() throws Exception
  {
    Mailbox mailbox = new MailboxManagerImp().getMailboxByAccount(new ProvisioningImp().getAccountByName("moved@hsm.example.com"));
    int id = mailbox.addMessage(mailbox.newOperationContext(), new ByteArrayInputStream(MESSAGE), MESSAGE.length,
      System.currentTimeMillis(), 2, false, 0, null, -1, null, null).getId();
    Path target = Files.createDirectories(sDir.resolve("target"));
    // The temp directory's name makes the volume name unique in the host across runs.
    String name = "target-" + sDir.getFileName();
    zxsuite("powerstore", "doCreateVolume", "FileBlob", name, "secondary", target.toString(), "volume_compressed", "false");

    zxsuite("powerstore", "doVolumeToVolumeMove", "message1", name);
    // Waits at most 120 polls of 500 ms, one minute in all, for the move to finish. If it is still
    // running then, the assertions below run anyway and report where the blob is.
    for (int i = 0; i < 120 && !zxsuite("powerstore", "getAllOperations").contains("no currently queued or running"); i++)
    {
      Thread.sleep(500);
    }

    Message moved = mailbox.getMessageById(mailbox.newOperationContext(), id);
    // The second argument is the failure message, showing the blob's actual path.
    assertTrue(moved.getBlob().getFile().toPath().startsWith(target), moved.getBlob().getFile().toString());
    try (InputStream content = moved.getContentStream())
    {
      assertArrayEquals(MESSAGE, content.readAllBytes());
    }
  }
}
