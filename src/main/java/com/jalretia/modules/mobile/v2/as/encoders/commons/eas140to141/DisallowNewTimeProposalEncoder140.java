package com.jalretia.modules.mobile.v2.as.encoders.commons.eas140to141;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.DisallowNewTimeProposalEncoder;

import java.io.IOException;

/**
 * Writes whether attendees may propose a new time for a meeting (14.0 and later).
 */
public class DisallowNewTimeProposalEncoder140 implements DisallowNewTimeProposalEncoder
{
  private static final int TAG_DISALLOW_NEW_TIME_PROPOSAL = 0x23F;

  @Override
  public void encode(AsWriter writer, int disallowNewTimeProposal) throws IOException
  {
    writer.writeTagWithContent(TAG_DISALLOW_NEW_TIME_PROPOSAL, disallowNewTimeProposal);
  }
}
