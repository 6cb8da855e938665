package com.jalretia.modules.docs.document;

/**
 * The content types the document server opens: the open document formats, the office formats,
 * and plain text ones.
 */
public enum DocumentMimeType
{
  ODT("application/vnd.oasis.opendocument.text"),
  OTT("application/vnd.oasis.opendocument.text-template"),
  ODS("application/vnd.oasis.opendocument.spreadsheet"),
  OTS("application/vnd.oasis.opendocument.spreadsheet-template"),
  ODP("application/vnd.oasis.opendocument.presentation"),
  OTP("application/vnd.oasis.opendocument.presentation-template"),
  ODG("application/vnd.oasis.opendocument.graphics"),
  DOC("application/msword"),
  DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
  XLS("application/vnd.ms-excel"),
  XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
  PPT("application/vnd.ms-powerpoint"),
  PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation"),
  RTF("application/rtf"),
  TXT("text/plain"),
  CSV("text/csv");

  private final String mMimeType;

  DocumentMimeType(String mimeType)
  {
    mMimeType = mimeType;
  }

  /**
   * Parameters such as "; charset=utf-8" do not count, nor does case.
   */
  public static boolean canOpen(String mimeType)
  {
    if (mimeType == null)
    {
      return false;
    }
    String baseType = mimeType.split(";")[0].trim();
    for (DocumentMimeType type : values())
    {
      if (type.mMimeType.equalsIgnoreCase(baseType))
      {
        return true;
      }
    }
    return false;
  }
}
