/*
 * Stand-in for the host mail server's ZAL layer: Document, a document of a mailbox index: named text fields, each
 * stored and analyzed (a Lucene document).
 */
package org.openzal.zal.lucene.document;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;

public class Document
{
  private final org.apache.lucene.document.Document mDocument;

  public Document()
  {
    this(new org.apache.lucene.document.Document());
  }

  public Document(org.apache.lucene.document.Document document)
  {
    mDocument = document;
  }

  public void add(String field, String value)
  {
    if (value != null)
    {
      mDocument.add(new TextField(field, value, Field.Store.YES));
    }
  }

  public String get(String field)
  {
    return mDocument.get(field);
  }

  public org.apache.lucene.document.Document toLucene()
  {
    return mDocument;
  }
}
