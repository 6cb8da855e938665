/*
 * Stand-in for the host mail server's ZAL layer: IndexSearcher, searches over one index directory
 * (Lucene's searcher over a reader of the directory). search loads the given stored field of
 * each hit into its document.
 */
package org.openzal.zal.lucene.search;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.Directory;
import org.openzal.zal.lucene.document.Document;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IndexSearcher implements Closeable
{
  private final Directory mDirectory;
  private final DirectoryReader mReader;

  public IndexSearcher(Directory directory) throws IOException
  {
    mDirectory = directory;
    mReader = DirectoryReader.indexExists(directory) ? DirectoryReader.open(directory) : null;
  }

  public TopDocs search(Query query, int count, String field) throws IOException
  {
    List<ScoreDoc> hits = new ArrayList<ScoreDoc>();
    if (mReader == null)
    {
      return new TopDocs(hits);
    }
    org.apache.lucene.search.IndexSearcher searcher = new org.apache.lucene.search.IndexSearcher(mReader);
    for (org.apache.lucene.search.ScoreDoc hit : searcher.search(query.toLucene(), count).scoreDocs)
    {
      org.apache.lucene.document.Document stored = searcher.storedFields().document(hit.doc, Collections.singleton(field));
      hits.add(new ScoreDoc(hit.score, new Document(stored)));
    }
    return new TopDocs(hits);
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      if (mReader != null)
      {
        mReader.close();
      }
    }
    finally
    {
      mDirectory.close();
    }
  }
}
