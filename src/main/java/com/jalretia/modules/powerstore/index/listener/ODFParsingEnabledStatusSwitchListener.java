/*
 * Switches the OpenDocument parser in the shared TikaMimeHandler on or off when the global boolean
 * setting changes; the injected handler is its only state and per-instance updates have no effect.
 */
package com.jalretia.modules.powerstore.index.listener;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.powerstore.index.TikaMimeHandler;

import org.apache.tika.parser.odf.OpenDocumentParser;

public class ODFParsingEnabledStatusSwitchListener implements ConfigListener<Boolean>
{
  private final TikaMimeHandler mTikaMimeHandler;


  @Inject
  public ODFParsingEnabledStatusSwitchListener( TikaMimeHandler tikaMimeHandler )
  {
    mTikaMimeHandler = tikaMimeHandler;
  }

  @Override
  public void update( Attribute attribute, Boolean newValue, Boolean oldValue )
  {
    // Only newValue is used; the handler is called even when it equals oldValue.
    mTikaMimeHandler.updateParserEnabled( OpenDocumentParser.class, newValue );
  }

  @Override
  public void update( AttributeInstanceId attributeInstanceId, Boolean newValue, Boolean oldValue )
  {
    // It is a global setting
  }
}
