/*
 * Stand-in for the host mail server's ZAL layer: Indexer, a writer of a mailbox index (Lucene's IndexWriter). A
 * document is added under a key (a list of values); adding again under the same key replaces it,
 * and deleting by the key removes it.
 */
package org.openzal.zal.lucene.index;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.openzal.zal.lucene.document.Document;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

public class Indexer implements Closeable
{
  private static final String sKeyField = "_key";

  private final Directory   mDirectory;
  private final IndexWriter mWriter;

  Indexer(Directory directory) throws IOException
  {
    mDirectory = directory;
    mWriter = new IndexWriter(directory, new IndexWriterConfig(new StandardAnalyzer()));
  }

  private static org.apache.lucene.index.Term key(Object[] key)
  {
    return new org.apache.lucene.index.Term(sKeyField, Arrays.stream(key).map(String::valueOf).collect(Collectors.joining("/")));
  }

  public void addDocument(Document document, Object[] key) throws IOException
  {
    org.apache.lucene.index.Term term = key(key);
    org.apache.lucene.document.Document lucene = document.toLucene();
    lucene.removeFields(sKeyField);
    lucene.add(new StringField(sKeyField, term.text(), Field.Store.NO));
    mWriter.updateDocument(term, lucene);
  }

  public void deleteDocument(Object[] key) throws IOException
  {
    mWriter.deleteDocuments(key(key));
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      mWriter.close();
    }
    finally
    {
      mDirectory.close();
    }
  }
}
