/*
 * Contract for writing an int disallow-new-time-proposal value through an AsWriter.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public interface DisallowNewTimeProposalEncoder
{
  void encode(AsWriter writer, int disallowNewTimeProposal) throws IOException;
}
