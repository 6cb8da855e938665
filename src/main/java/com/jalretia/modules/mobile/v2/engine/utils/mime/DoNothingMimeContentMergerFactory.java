/*
 * Factory that returns a new DoNothingMerger whatever the context or replaceMime flag.
 */
package com.jalretia.modules.mobile.v2.engine.utils.mime;

import com.jalretia.modules.mobile.v2.as.Context;

public class DoNothingMimeContentMergerFactory implements MimeContentMergerFactory
{

  @Override
  public MimeMerger make(Context mobileContext, boolean replaceMime) { return new DoNothingMerger(); }

}
