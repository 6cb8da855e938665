/*
 * Stand-in for the host mail server's ZAL layer: FileUploadServlet, the server's store of uploaded
 * files that a message being written can attach by id. The stand-in keeps each upload in memory,
 * under a new random id, with its name, content type, owner and content.
 */
package org.openzal.zal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FileUploadServlet
{
  private static final Map<String, Upload> sUploads = new ConcurrentHashMap<String, Upload>();

  public static class Upload
  {
    private final String mId;
    private final String mName;
    private final String mContentType;
    private final String mAccountId;
    private final byte[] mContent;

    Upload(String id, String name, String contentType, String accountId, byte[] content)
    {
      mId = id;
      mName = name;
      mContentType = contentType;
      mAccountId = accountId;
      mContent = content;
    }

    public String getId()
    {
      return mId;
    }

    public String getName()
    {
      return mName;
    }

    public String getContentType()
    {
      return mContentType;
    }
  }

  public Upload saveUpload(InputStream content, String name, String contentType, String accountId) throws IOException
  {
    String id = UUID.randomUUID().toString() + ":" + UUID.randomUUID().toString();
    Upload upload = new Upload(id, name, contentType, accountId, content.readAllBytes());
    sUploads.put(id, upload);
    return upload;
  }
}
