/*
 * Stand-in for the host mail server's ZAL layer: IndexStore, a mailbox's text index: a Lucene index in a directory.
 */
package org.openzal.zal.lucene.index;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.openzal.zal.lucene.document.Document;
import org.openzal.zal.lucene.search.IndexSearcher;

import java.io.File;
import java.io.IOException;

public class IndexStore
{
  private final File mDirectory;

  public IndexStore(File directory)
  {
    mDirectory = directory;
  }

  public Document createDocument()
  {
    return new Document();
  }

  public Indexer openIndexer() throws IOException
  {
    return new Indexer(open());
  }

  public IndexSearcher openSearcher() throws IOException
  {
    return new IndexSearcher(open());
  }

  private Directory open() throws IOException
  {
    mDirectory.mkdirs();
    return FSDirectory.open(mDirectory.toPath());
  }
}
