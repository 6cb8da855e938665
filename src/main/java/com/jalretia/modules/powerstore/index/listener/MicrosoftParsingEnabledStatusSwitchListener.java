/*
 * Switches the Microsoft Office parsers in the shared TikaMimeHandler on or off when a global
 * boolean setting changes. These cover binary Office files, OOXML files and old Excel files.
 * Per-instance updates are ignored.
 */
package com.jalretia.modules.powerstore.index.listener;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.powerstore.index.TikaMimeHandler;

import org.apache.tika.parser.microsoft.OfficeParser;
import org.apache.tika.parser.microsoft.OldExcelParser;
import org.apache.tika.parser.microsoft.ooxml.OOXMLParser;

public class MicrosoftParsingEnabledStatusSwitchListener implements ConfigListener<Boolean>
{
  private TikaMimeHandler mTikaMimeHandler;


  @Inject
  public MicrosoftParsingEnabledStatusSwitchListener( TikaMimeHandler tikaMimeHandler )
  {
    mTikaMimeHandler = tikaMimeHandler;
  }

  @Override
  public void update( Attribute attribute, Boolean newValue, Boolean oldValue )
  {
    // The three parsers get the same value, so these Office formats are always switched together
    // as one group.
    mTikaMimeHandler.updateParserEnabled( OfficeParser.class, newValue );
    mTikaMimeHandler.updateParserEnabled( OOXMLParser.class, newValue );
    mTikaMimeHandler.updateParserEnabled( OldExcelParser.class, newValue );
  }

  @Override
  public void update( AttributeInstanceId attributeInstanceId, Boolean newValue, Boolean oldValue )
  {
    // It is a global setting
  }
}
