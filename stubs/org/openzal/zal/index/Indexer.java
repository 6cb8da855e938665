/*
 * Stand-in for the host mail server's ZAL layer: Indexer, what an extension gives the host to turn
 * a part's content into the plain text that is indexed, for the content types it can handle.
 */
package org.openzal.zal.index;

import org.openzal.zal.TemporaryIndexingError;

import javax.activation.DataSource;

public interface Indexer
{
  void init();

  boolean canHandle(String contentType, String fileExtension);

  String extractPlainText(DataSource dataSource, String contentType, String fileExtension, String itemPath)
    throws TemporaryIndexingError;
}
