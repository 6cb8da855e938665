/*
 * Switches the archive parsers in the shared TikaMimeHandler on or off when a global boolean
 * setting changes. These cover compressed streams, packages and RAR files. The injected handler is
 * the only state, and per-instance updates have no effect.
 */
package com.jalretia.modules.powerstore.index.listener;

import com.google.inject.Inject;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.modules.config.AttributeInstanceId;
import com.jalretia.modules.config.ConfigListener;
import com.jalretia.modules.powerstore.index.TikaMimeHandler;

import org.apache.tika.parser.pkg.CompressorParser;
import org.apache.tika.parser.pkg.PackageParser;
import org.apache.tika.parser.pkg.RarParser;

public class ArchivesParsingEnabledStatusSwitchListener implements ConfigListener<Boolean>
{
  private TikaMimeHandler mTikaMimeHandler;


  @Inject
  public ArchivesParsingEnabledStatusSwitchListener( TikaMimeHandler tikaMimeHandler )
  {
    mTikaMimeHandler = tikaMimeHandler;
  }

  @Override
  public void update( Attribute attribute, Boolean newValue, Boolean oldValue )
  {
    // All three parser classes receive the same value, so archive support is switched as one group
    // rather than format by format.
    mTikaMimeHandler.updateParserEnabled( CompressorParser.class, newValue );
    mTikaMimeHandler.updateParserEnabled( PackageParser.class, newValue );
    mTikaMimeHandler.updateParserEnabled( RarParser.class, newValue );
  }

  @Override
  public void update( AttributeInstanceId attributeInstanceId, Boolean newValue, Boolean oldValue )
  {
    // It is a global setting
  }
}
