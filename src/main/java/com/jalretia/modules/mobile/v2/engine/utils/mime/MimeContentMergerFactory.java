package com.jalretia.modules.mobile.v2.engine.utils.mime;

import com.jalretia.modules.mobile.v2.as.Context;

/**
 * Chooses how the message of a reply or forward is merged with the original one.
 */
public interface MimeContentMergerFactory
{
  MimeMerger make(Context mobileContext, boolean replaceMime);
}
