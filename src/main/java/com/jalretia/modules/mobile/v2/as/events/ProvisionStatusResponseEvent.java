/*
 * Carries the policy status of a Provision response and an optional key. Jackson builds it from
 * the "provisionStatusResponse" and "key" properties, and encode passes it to the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.types.ProvisionStatusResponse;

import java.io.IOException;

/**
 * Policy status of a Provision response.
 */
public class ProvisionStatusResponseEvent implements Event
{
  private final ProvisionStatusResponse mProvisionStatusResponse;
  /**
   * The key is optional and independent of the status, so the constructor lets any status come
   * with or without a key.
   */
  private final Optional<String> mKey;

  @JsonCreator
  public ProvisionStatusResponseEvent(
    @JsonProperty("provisionStatusResponse") ProvisionStatusResponse provisionStatusResponse,
    @JsonProperty("key") Optional<String> key
  )
  {
    mProvisionStatusResponse = provisionStatusResponse;
    mKey = key;
  }

  public ProvisionStatusResponse getProvisionStatusResponse()
  {
    return mProvisionStatusResponse;
  }

  public Optional<String> getKey()
  {
    return mKey;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
