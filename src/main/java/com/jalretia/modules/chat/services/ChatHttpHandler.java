/*
 * Serves files of the deployed chat zimlet over HTTP GET for meeting links under /chat/meeting/.
 * The constructor picks the talk or chat zimlet by edition, and start() and stop() register and
 * unregister this handler with the HTTP service manager. doGet opens the zimlet on its first
 * request and reuses it afterwards. A requested file found in the zimlet is streamed unchanged;
 * otherwise the meeting index page is returned with the requested name written into its script.
 * POST and OPTIONS always answer 404.
 */
package com.jalretia.modules.chat.services;

import com.google.inject.Inject;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimletFileFactory;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.utils.PackageVendor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.ZimletFile;
import org.openzal.zal.http.HttpHandler;
import org.openzal.zal.http.HttpServiceManager;

public class ChatHttpHandler implements Service, HttpHandler
{
  private static final String ZIMLET_TALK = "com_jalretia_talk";
  private static final String ZIMLET_CHAT = "com_jalretia_chat";

  private static final String ZIMLET_PATH = "/opt/zimbra/zimlets-deployed/";
  private static final String PATH = "/chat";
  private static final String CHAT_INDEX = "index-ext-meetings.html";
  /**
   * Placeholder text in the index page that doGet replaces with the escaped request target.
   */
  private static final String LINK_UID = "/* BASIC_AUTH_USER */";

  private final HttpServiceManager mHttpServiceManager;
  private final ZimletFileFactory mZimletFileFactory;
  private final PackageVendor mPackageVendor;
  private ZimletFile mZimletFile;
  private final String mZimletName;


  @Inject
  public ChatHttpHandler(
    HttpServiceManager httpServiceManager,
    ZimletFileFactory zimletFileFactory,
    PackageVendor packageVendor
  ) {
    mHttpServiceManager = httpServiceManager;
    mZimletFileFactory = zimletFileFactory;
    mPackageVendor = packageVendor;
    mZimletFile = null;

    if( mPackageVendor.isNetworkEdition() ) {
      mZimletName = ZIMLET_TALK;
    } else {
      mZimletName = ZIMLET_CHAT;
    }
  }


  @Override
  public void start()
    throws ServiceStartException
  {
    mHttpServiceManager.registerHandler(this);
  }

  @Override
  public void stop()
  {
    mHttpServiceManager.unregisterHandler(this);
  }

  public void doGet(
    HttpServletRequest req,
    HttpServletResponse resp
  ) throws ServletException, IOException
  {
    ZELog.chat.info("Handle GET " + req.getPathInfo());
    try {
      if (req.getPathInfo().startsWith("/chat/meeting/")) {
        // Strips the prefix: /chat/meeting/room42 gives room42 and /chat/meeting/js/app.js gives
        // js/app.js. For paths outside this prefix, this method writes nothing.
        String target = req.getPathInfo().replaceAll("^/chat/meeting/?", "");
        OutputStream outputStream = null;
        InputStream resource = null;
        try {
          if (mZimletFile == null) {
            try {
              mZimletFile = mZimletFileFactory.create(ZIMLET_PATH + mZimletName);
            } catch (IOException e) {
              ZELog.drive.err(ZEUtils.exceptionToString(e));
              throw new UnsupportedOperationException("Zimlet " + mZimletName + " not found.");
            }
          }

          resource = mZimletFile.getContentStream(target);

          if(resource == null) {
            // A missing name containing a dot is treated as a missing file and gets 404, while a
            // dotless name such as room42 is treated as a meeting and falls through to the index
            // page.
            if(target.contains(".")) {
              resp.setStatus(404);
              return;
            }

            byte[] index = mZimletFile.getContent(CHAT_INDEX);

            if(index != null) {
              String indexHtml = new String(index, "utf-8");
              indexHtml = indexHtml.replace(LINK_UID, escapeForScript(target));
              resource = new ByteArrayInputStream(indexHtml.getBytes("utf-8"));
            } else {
              throw new UnsupportedOperationException(CHAT_INDEX + " not found in zimlet " + mZimletName);
            }
          }

          outputStream = resp.getOutputStream();
          IOUtils.copy(resource, outputStream);
        } finally {
          ZEUtils.closeQuietly(outputStream);
          ZEUtils.closeQuietly(resource);
        }
      }
    } catch (Exception e) {
      ZELog.drive.err(ZEUtils.exceptionToString(e));
      resp.setStatus(500);
    }
  }

  // The value is placed inside the page script, so markup and quote characters are written as unicode escapes
  private static String escapeForScript(String value)
  {
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      if (c == '<' || c == '>' || c == '"' || c == '\'' || c == '\\' || c == '&') {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  public void doPost(
    HttpServletRequest req,
    HttpServletResponse resp
  ) throws ServletException, IOException
  {
    resp.setStatus(404);
  }

  public void doOptions(
    HttpServletRequest req,
    HttpServletResponse resp
  ) throws ServletException, IOException
  {
    resp.setStatus(404);
  }

  public String getPath()
  {
    return PATH;
  }
}
