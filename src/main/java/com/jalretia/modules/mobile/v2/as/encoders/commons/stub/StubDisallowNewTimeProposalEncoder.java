/*
 * Meets the DisallowNewTimeProposal encoder contract for protocol versions that lack the element,
 * so callers can invoke it whatever the version.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons.stub;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.DisallowNewTimeProposalEncoder;

import java.io.IOException;

/**
 * Writes nothing: DisallowNewTimeProposal, which versions before 14.0 lack.
 */
public class StubDisallowNewTimeProposalEncoder implements DisallowNewTimeProposalEncoder
{
  /**
   * Leaves the writer untouched for any value, so nothing is added to the response.
   */
  @Override
  public void encode(AsWriter writer, int disallowNewTimeProposal) throws IOException
  {
  }
}
