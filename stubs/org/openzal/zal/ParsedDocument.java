/*
 * Stand-in for the host mail server's ZAL layer: ParsedDocument, the content and the description
 * of a document or of a new version of one. The content is read when the document is stored; an
 * empty content type is taken from the file name.
 */
package org.openzal.zal;

import java.io.InputStream;

import org.apache.tika.Tika;

public class ParsedDocument
{
  private final InputStream mContent;
  private final String      mFilename;
  private final String      mContentType;
  private final long        mCreatedDate;
  private final String      mCreator;
  private final String      mDescription;

  public ParsedDocument(InputStream content, String filename, String contentType, long createdDate, String creator, String description)
  {
    mContent = content;
    mFilename = filename;
    mContentType = "".equals(contentType) ? new Tika().detect(filename) : contentType;
    mCreatedDate = createdDate;
    mCreator = creator;
    mDescription = description;
  }

  InputStream getContent()
  {
    return mContent;
  }

  String getFilename()
  {
    return mFilename;
  }

  String getContentType()
  {
    return mContentType;
  }

  long getCreatedDate()
  {
    return mCreatedDate;
  }

  String getCreator()
  {
    return mCreator;
  }

  String getDescription()
  {
    return mDescription;
  }
}
