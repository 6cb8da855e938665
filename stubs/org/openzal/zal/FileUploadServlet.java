/*
 * Stand-in for the host mail server's ZAL layer: FileUploadServlet, the server's store of uploaded
 * files that a message being written can attach by id. The stand-in reads each upload and gives it
 * a new random id; nothing here attaches uploads, so it keeps none.
 */
package org.openzal.zal;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class FileUploadServlet
{
  public static class Upload
  {
    private final String mId;

    Upload(String id)
    {
      mId = id;
    }

    public String getId()
    {
      return mId;
    }
  }

  public Upload saveUpload(InputStream content, String name, String contentType, String accountId) throws IOException
  {
    content.readAllBytes();
    return new Upload(UUID.randomUUID().toString() + ":" + UUID.randomUUID().toString());
  }
}
