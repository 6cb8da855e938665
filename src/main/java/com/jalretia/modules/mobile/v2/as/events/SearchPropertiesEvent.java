/*
 * Carries the optional SyncOptions that go with search results. Jackson fills it from a
 * "syncOptions" JSON field, and encode hands the event to the Encoder's overload for this class.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncOptions;

import java.io.IOException;

/**
 * Options to encode the search results with.
 */
public class SearchPropertiesEvent implements Event
{
  private final Optional<SyncOptions> mSyncOptions;

  @JsonCreator
  public SearchPropertiesEvent(
    @JsonProperty("syncOptions") Optional<SyncOptions> syncOptions
  )
  {
    // The argument is stored as given, so a null is not replaced by an empty Optional and
    // getSyncOptions would then return null.
    mSyncOptions = syncOptions;
  }

  public Optional<SyncOptions> getSyncOptions()
  {
    return mSyncOptions;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
