/*
 * Wraps the Tika-based handler so that it only claims plain text and HTML content, and only if
 * Tika reports at init that it can handle both types. Until init has run, canHandle returns false.
 * Extraction always goes straight to Tika, with a debug log line when an item path is given.
 */
package com.jalretia.modules.powerstore.index;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.tordara.jalretia.lib.log.ZELog;

import javax.activation.DataSource;

import org.openzal.zal.TemporaryIndexingError;
import org.openzal.zal.index.Indexer;

@Singleton
public class PlainTextHandler implements Indexer
{


  private final TikaMimeHandler mTikaMimeHandler;
  /**
   * Set in init. Stays false unless Tika accepts both text/plain and text/html, which turns this
   * handler off entirely.
   */
  private       boolean         mTikaCanHandle = false;

  @Inject
  public PlainTextHandler(TikaMimeHandler indexerHandlerHandler)
  {
    mTikaMimeHandler = indexerHandlerHandler;
  }


  @Override
  public void init()
  {
    mTikaMimeHandler.init();
    mTikaCanHandle = mTikaMimeHandler.canHandle("text/plain", "");
    mTikaCanHandle = mTikaCanHandle && mTikaMimeHandler.canHandle("text/html", "");
  }

  @Override
  public boolean canHandle(final String contentType, final String fileExtension)
  {
    // The file extension is ignored, and the type match is case-insensitive, so "TEXT/HTML" is
    // accepted.
    return mTikaCanHandle && (contentType.equalsIgnoreCase("text/plain") || contentType.equalsIgnoreCase("text/html"));
  }

  @Override
  public String extractPlainText(
      final DataSource dataSource, final String contentType, final String fileExtension, final String itemPath
  ) throws TemporaryIndexingError
  {
    if(itemPath == null || itemPath.isEmpty()) {
    } else {
      ZELog.powerstore.debug("Jalretia indexing extractPlainText of: " + itemPath + "[cache miss]");
    }
    return mTikaMimeHandler.extractPlainText(dataSource, contentType, fileExtension, itemPath);
  }


}
