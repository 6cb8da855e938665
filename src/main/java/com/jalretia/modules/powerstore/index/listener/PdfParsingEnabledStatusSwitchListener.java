/*
 * Switches the PDF parser in the shared TikaMimeHandler on or off when the global boolean setting
 * changes; the listener holds only the injected handler, and per-instance updates do nothing.
 */
package com.jalretia.modules.powerstore.index.listener;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.powerstore.index.TikaMimeHandler;

import org.apache.tika.parser.pdf.PDFParser;

public class PdfParsingEnabledStatusSwitchListener implements ConfigListener<Boolean>
{
  private final TikaMimeHandler mTikaMimeHandler;


  @Inject
  public PdfParsingEnabledStatusSwitchListener( TikaMimeHandler tikaMimeHandler )
  {
    mTikaMimeHandler = tikaMimeHandler;
  }

  @Override
  public void update( Attribute attribute, Boolean newValue, Boolean oldValue )
  {
    // Only newValue is used, so the handler is called even when the value did not change.
    mTikaMimeHandler.updateParserEnabled( PDFParser.class, newValue );
  }

  @Override
  public void update( AttributeInstanceId attributeInstanceId, Boolean newValue, Boolean oldValue )
  {
    // It is a global setting
  }
}
