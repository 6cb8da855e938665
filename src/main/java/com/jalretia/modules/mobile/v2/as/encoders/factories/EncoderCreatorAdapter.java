package com.jalretia.modules.mobile.v2.as.encoders.factories;

import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.EncoderCreator;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.util.HashMap;
import java.util.Map;

/**
 * An encoder creator that picks, by protocol version, among the encoders a subclass puts in
 * mMapEncoders. A version with no entry gets the encoder of the newest version below it.
 */
public class EncoderCreatorAdapter implements EncoderCreator
{
  protected final Map<EasVersion, Encoder> mMapEncoders = new HashMap<EasVersion, Encoder>();

  @Override
  public Encoder create(Context context)
  {
    EasVersion version = context.getEasVersion();
    Encoder encoder = mMapEncoders.get(version);
    if (encoder != null)
    {
      return encoder;
    }
    EasVersion best = null;
    for (EasVersion candidate : mMapEncoders.keySet())
    {
      if (candidate.isAtMost(version) && (best == null || candidate.isAtLeast(best)))
      {
        best = candidate;
      }
    }
    if (best == null)
    {
      throw new UnsupportedOperationException("No encoder for protocol version " + version);
    }
    return mMapEncoders.get(best);
  }
}
