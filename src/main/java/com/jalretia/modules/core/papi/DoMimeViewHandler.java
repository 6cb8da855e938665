/*
 * Prints the MIME tree of a stored message as text. The file is looked up first as
 * workingdir/mime, then as mime alone, and is decompressed when gzipped. The message is parsed as
 * a MimeMessage and walked by a MimeVisitor whose callbacks write one line per node into an
 * in-memory buffer. That buffer becomes the response message. File, parsing and I/O errors become
 * error responses, and the stream is closed in finally.
 */
package com.jalretia.modules.core.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.mobile.v2.engine.mime.MimeVisit;
import com.jalretia.modules.mobile.v2.engine.mime.MimeVisitor;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.zip.GZIPInputStream;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.util.SharedFileInputStream;

import org.openzal.zal.Utils;

public class DoMimeViewHandler extends ZEPAPIHandler
{
  public static final String sNAME = "doMimeView";

  @Override
  public boolean needsModuleEnabled() {
    return false;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    String mime = context.getParameter("mime");
    String workingdir = context.getParameter("workingdir");

    ZEPAPIResponse response = new ZEPAPIResponse();
    InputStream fis = null;
    try
    {
      try {
        // If the joined path does not exist, mime is tried as a path on its own; a second
        // FileNotFoundException reaches the outer catch.
        fis = new SharedFileInputStream(workingdir + "/" + mime);
      } catch (FileNotFoundException e) {
        fis = new SharedFileInputStream(mime);
      }

      if (Utils.isGzipped(fis))
      {
        // fis is replaced by the wrapping stream, so closing it in finally also closes the
        // underlying file stream.
        fis = new GZIPInputStream(fis);
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final PrintStream ps = new PrintStream(baos);

      MimeVisitor mimeVisitor = new MimeVisitor(new MimeVisit() {
        @Override
        public void visit(Part part, String ct, int level) {
          // Dashes show nesting depth; for example a text/plain leaf of 120 bytes at level 2
          // prints --text/plain[120].
          for(int i = 0; i < level; i++)
            ps.print("-");
          // The size stays -1 when getSize throws.
          int size = -1;
          try {
            size = part.getSize();
          }
          catch (MessagingException mexc) {}
          ps.println(ct + "[" + size + "]");
        }

        @Override
        public void visitNode(String ct, int level) {
          for(int i = 0; i < level; i++)
            ps.print("-");
          // Container nodes carry a plus sign; for example multipart/mixed at level 1 prints -+
          // multipart/mixed.
          ps.println("+ " + ct);
        }
      });

      // Parsing and the full walk finish before the buffer is read, so the message holds the whole
      // tree.
      mimeVisitor.visit(new MimeMessage(null, fis));
      response.setMessage(baos.toString());
      response.setOk();
    }
    catch (FileNotFoundException fnfExc)
    {
      response = ZEPAPIResponse.fromException(fnfExc);
    }
    catch (MessagingException msgExc)
    {
      response = ZEPAPIResponse.fromException(msgExc);
    }
    catch (IOException ioExc)
    {
      response = ZEPAPIResponse.fromException(ioExc);
    }
    finally
    {
      ZEUtils.closeQuietly(fis);
    }

    return response;
  }
}
