package com.jalretia.modules.docs.document;

import java.io.InputStream;
import java.util.Date;

import org.openzal.zal.Account;

/**
 * One document as the document server sees it through WOPI: its details, its content and the
 * writing of a new revision.
 */
public interface DocumentAccessor
{
  String getId() throws Exception;

  DocumentUuid getDocumentUuid();

  String getName() throws Exception;

  String getContentType() throws Exception;

  String getExtension() throws Exception;

  long getSize() throws Exception;

  Date getContentModifiedTime() throws Exception;

  Account getOwner();

  int getVersion() throws Exception;

  InputStream openInputStream() throws Exception;

  void writeNewRevision(
    InputStream inputStream,
    long documentModifiedTimestamp,
    String creatorDisplayName,
    String creatorEmail,
    boolean isAutosave
  ) throws Exception;

  boolean canWrite() throws Exception;
}
